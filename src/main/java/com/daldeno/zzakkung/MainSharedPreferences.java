/*
 * Wraps one private preferences file. Setters save with apply, so a read straight after a write
 * sees the new value while the disk write happens later.
 */
package com.daldeno.zzakkung;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences. An unset string reads "" and an unset integer 0, except
 * "stepDayLogs", which reads as an empty JSON array so the first day change can be archived.
 */
public class MainSharedPreferences {
    private final SharedPreferences prefs;

    public MainSharedPreferences(Context context) {
        prefs = context.getSharedPreferences("MainSharedPreferences", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // On a fresh install, getString("stepDayLogs") gives "[]", which parses as an empty JSON
        // array; any other missing key gives a blank string.
        return prefs.getString(key, "stepDayLogs".equals(key) ? "[]" : "");
    }

    public Integer getInteger(String key) {
        // getInt throws ClassCastException if the key holds a value of another type.
        return prefs.getInt(key, 0);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setInteger(String key, Integer value) {
        // Unboxing here means a null value throws NullPointerException.
        prefs.edit().putInt(key, value).apply();
    }
}
