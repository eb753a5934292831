/*
 * Saves result strings under a time key in the private "invoke208" preferences file, and reads
 * them back by the same key.
 */
package com.ralvalor.aircert.util;

import android.content.Context;
import android.content.SharedPreferences;

public class InvokeSharedPref {

    public static void putResult(Context context, String time, String result) {
        SharedPreferences preferences = context.getSharedPreferences("invoke208", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(time, result);
        // commit writes to disk before returning, blocking the caller.
        editor.commit();
    }

    public static String getResult(Context context, String time) {
        SharedPreferences preferences = context.getSharedPreferences("invoke208", Context.MODE_PRIVATE);
        // Returns null when nothing was stored under this key.
        return preferences.getString(time, null);
    }
}
