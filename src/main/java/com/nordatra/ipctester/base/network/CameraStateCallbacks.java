/*
 * Callback that receives a camera's state as a TestorUserDate.
 */
package com.nordatra.ipctester.base.network;

import com.nordatra.ipctester.base.domain.TestorUserDate;

public interface CameraStateCallbacks {
    void onGetState(TestorUserDate testorUserDate);
}
