/*
 * The dialog loads its layout once in the constructor, and callers then push state in through the
 * setters, each of which changes only one view. It keeps no session state of its own, and every
 * click on the stop button goes straight to the listener given at construction.
 */
package com.valledor.remoteassistance;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

/**
 * Shows the room id and the stage of a remote assistance session, with a stop button.
 */
public class RemoteAssistanceStatusDialog extends Dialog {

    private final TextView tvRoomId;
    private final TextView tvDetails;
    private final ProgressBar progressBar;

    public RemoteAssistanceStatusDialog(Context context, OnStopListener onStopListener) {
        super(context);
        setContentView(R.layout.dialog_remote_assistance_status);
        tvRoomId = findViewById(R.id.tv_room_id);
        tvDetails = findViewById(R.id.tv_details);
        progressBar = findViewById(R.id.progress_bar);
        // The stop button keeps the dialog open, so it can show that the session has ended.
        findViewById(R.id.btn_stop).setOnClickListener(v -> onStopListener.onStop());
    }

    /**
     * Formats roomId into the remote_assistance_room_id string resource, so a room such as 123456
     * appears inside whatever text that format wraps around it.
     */
    public void setId(int roomId) {
        tvRoomId.setText(getContext().getString(R.string.remote_assistance_room_id, roomId));
    }

    /**
     * One overload takes a string resource id, which TextView resolves; the other takes ready-made
     * text, such as an error message built by the caller.
     */
    public void setDetails(@StringRes int resId) {
        tvDetails.setText(resId);
    }

    public void setDetails(String details) {
        tvDetails.setText(details);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE; the tests expect GONE once a session has
     * started or ended.
     */
    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public interface OnStopListener {
        void onStop();
    }
}
