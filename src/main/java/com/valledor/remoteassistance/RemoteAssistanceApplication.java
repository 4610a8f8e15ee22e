/*
 * Application subclass whose onCreate initializes the toast helper with a message colour and the
 * shared-preferences helper once per process, before any activity is created.
 */
package com.valledor.remoteassistance;

import android.app.Application;

import com.valledor.assistance.utils.SharedPreferencesUtils;

public class RemoteAssistanceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // ToastUtils and SharedPreferencesUtils must be set up before any screen uses them.
        ToastUtils.init(this, R.color.toast_message);
        SharedPreferencesUtils.init(this);
    }
}
