package com.ralvalor.aircert.sdk;

import android.content.Context;

import com.ralvalor.aircert.sdk.config.AirCertConfig;

/**
 * The SDK's entry: init sets it up with the app's context and its config before any other call.
 */
public class AirCertSdk {
    private static AirCertSdk sInstance;
    private final Context context;
    private final AirCertConfig airCertConfig;

    private AirCertSdk(Context context, AirCertConfig airCertConfig) {
        this.context = context;
        this.airCertConfig = airCertConfig;
    }

    public static void init(Context context, AirCertConfig airCertConfig) {
        sInstance = new AirCertSdk(context.getApplicationContext(), airCertConfig);
    }

    public static AirCertSdk getsInstance() {
        return sInstance;
    }

    public Context getContext() {
        return context;
    }

    public AirCertConfig getAirCertConfig() {
        return airCertConfig;
    }
}
