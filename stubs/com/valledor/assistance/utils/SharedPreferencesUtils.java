// Stand-in for the remote assistance SDK (stubs/): strings kept in the app's shared preferences.
package com.valledor.assistance.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private static SharedPreferencesUtils instance;
    private final SharedPreferences preferences;

    private SharedPreferencesUtils(Context context) {
        preferences = context.getSharedPreferences("remote_assistance", Context.MODE_PRIVATE);
    }

    /**
     * Called once by the Application before getInstance() is used.
     */
    public static void init(Context context) {
        instance = new SharedPreferencesUtils(context.getApplicationContext());
    }

    public static SharedPreferencesUtils getInstance() {
        return instance;
    }

    /**
     * @return the value saved under key, or null when there is none
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
