/*
 * An exception whose code is the integer between the first '(' and the first ')' of its message.
 * For example, "failed (12)" gives 12. The code is 0 when either bracket is missing.
 */
package com.nordatra.ipctester.base.utils;

public class NativeException extends Exception {

	private static final long serialVersionUID = -2415729460154874371L;
	
    private int code;

    public NativeException(String msg) {
        super(msg);
        int left = msg.indexOf('(');
        int right = msg.indexOf(')');
        code = 0;
        if (left != -1 && right != -1) {
            // Text between the brackets that is not an integer makes the constructor throw.
            code = Integer.valueOf(msg.substring(left + 1, right));
        }
    }

    public int getCode() {
        return code;
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
    }
}
