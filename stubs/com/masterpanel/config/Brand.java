/*
 * Stand-in for the licence panel's branding helper, which is not served here: reads one promo
 * text from the stored panel config.
 */
package com.masterpanel.config;

import android.content.SharedPreferences;

public final class Brand {
    private Brand() {}

    /** The text stored under key when it is not empty, else the default. */
    public static String pref(SharedPreferences prefs, String key, String def) {
        String v = prefs.getString(key, null);
        return (v == null || v.isEmpty()) ? def : v;
    }
}
