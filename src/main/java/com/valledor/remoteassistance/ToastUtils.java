/*
 * Shows one toast at a time, with its text coloured and the toast placed near the bottom centre.
 * init must be called first; it keeps the application context and a default colour resource. Every
 * show path cancels any current toast before building the next one, and cancel clears the shared
 * instance.
 */
package com.valledor.remoteassistance;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

/**
 * Toast utility class
 *
 */
public class ToastUtils {

    private static Context context;
    private static Toast toast;
    /**
     * Colour resource id used by the shorter show overloads and resolved with
     * ContextCompat.getColor on each show.
     */
    private static int messageColor;

    /**
     * Throws so that the class is used only through its static methods.
     */
    private ToastUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static void init(Context context, int messageColor) {
        ToastUtils.context = context.getApplicationContext();
        ToastUtils.messageColor = messageColor;
    }

    public static void show(@StringRes int resId) {
        show(context.getString(resId));
    }

    public static void show(CharSequence message) {
        show(message, Toast.LENGTH_SHORT, messageColor);
    }

    public static void show(CharSequence message, int duration, @ColorRes int color) {
        cancel();
        // The colour span covers the whole message, from 0 to its length, and is exclusive at both
        // ends.
        SpannableString toastMessage = new SpannableString(message);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context,color));
        toastMessage.setSpan(foregroundColorSpan, 0, toastMessage.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (toast == null) {
            toast = Toast.makeText(context, toastMessage, duration);
        } else {
            toast.setText(toastMessage);
            toast.setDuration(duration);
        }
        // Text toasts have no view from target 30 on, and none under Robolectric.
        if (toast.getView() != null) {
            toast.getView().setBackgroundResource(R.drawable.toast_frame_style);
        }
        // Places the toast at the bottom centre, raised 200 pixels from the bottom edge.
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
