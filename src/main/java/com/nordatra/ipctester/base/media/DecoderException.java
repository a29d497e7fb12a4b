/*
 * Exception for decoder failures that passes only a message up to NativeException.
 */
package com.nordatra.ipctester.base.media;

import com.nordatra.ipctester.base.utils.NativeException;

public class DecoderException  extends NativeException {
    private static final long serialVersionUID = -310797051593638793L;

    public DecoderException(String message) {
        super(message);
    }
}
