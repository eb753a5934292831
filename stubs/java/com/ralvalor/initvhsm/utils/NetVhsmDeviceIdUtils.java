// Stand-in for the VHSM init library (not available here): the device's id, made once and kept in
// the app's preferences.
package com.ralvalor.initvhsm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class NetVhsmDeviceIdUtils {

    public static String getDevId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("netvhsm", Context.MODE_PRIVATE);
        String devId = preferences.getString("devId", null);
        if (devId == null) {
            devId = UUID.randomUUID().toString();
            preferences.edit().putString("devId", devId).commit();
        }
        return devId;
    }
}
