// Stand-in for the remote assistance SDK (stubs/): a progress dialog over an activity.
package com.valledor.assistance.view;

import android.app.Activity;
import android.app.ProgressDialog;

public class LoadingViewUtil {

    private static ProgressDialog loadingDialog;

    public static void showLoading(Activity activity, boolean cancelable, String message) {
        hideLoading(activity);
        loadingDialog = ProgressDialog.show(activity, null, message, true, cancelable);
        loadingDialog.setOwnerActivity(activity);
    }

    public static void hideLoading(Activity activity) {
        if (loadingDialog != null && loadingDialog.getOwnerActivity() == activity) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
