/*
 * Sends error and info messages to the Android log under one fixed tag.
 */
package com.ralvalor.aircert.sdk.util;

import android.util.Log;

public class SdkLog {
    private static final String TAG = "AirCertSdk";

    public static void loge(String msg) {
        Log.e(TAG, msg);
    }

    public static void logi(String msg) {
        Log.i(TAG, msg);
    }
}
