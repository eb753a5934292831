/*
 * At process start, loads the settings through AppConfig, then initializes the HTTP client helper,
 * both with this application.
 */
package com.ralvalor.aircert;

import android.app.Application;

import com.ralvalor.aircert.config.AppConfig;
import com.ralvalor.aircert.net.HttpClientHelper;

public class AirCertApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.getInstance().init(this);
        HttpClientHelper.initOkHttpClient(this);
    }
}
