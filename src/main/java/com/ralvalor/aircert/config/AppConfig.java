/*
 * One shared instance loads the settings once in init and serves them through getters. Before
 * init, or for a missing key, a settings getter returns null.
 */
package com.ralvalor.aircert.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from assets/aircert.properties when the Application starts. The system
 * property aircert.server, when set, points the server address elsewhere.
 */
public class AppConfig {
    private static final AppConfig appConfig = new AppConfig();
    private final Properties settings = new Properties();
    private Context context;

    public static AppConfig getInstance() {
        return appConfig;
    }

    public void init(Context context) {
        // Keeps the application context so that the static instance does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        // A missing or unreadable file is only logged, and the settings stay empty.
        try (InputStream in = this.context.getAssets().open("aircert.properties")) {
            settings.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Context getContext() {
        return context;
    }

    public String getPin() {
        return settings.getProperty("pin");
    }

    public String getBksVerifyCode() {
        return settings.getProperty("bksPassword");
    }

    public String getServerUrl() {
        return System.getProperty("aircert.server", settings.getProperty("server"));
    }
}
