// Stand-in for the remote assistance SDK (stubs/): android.util.Log under one tag.
package com.valledor.assistance.utils.log;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "RemoteAssistance";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
