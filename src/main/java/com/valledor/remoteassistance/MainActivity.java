/*
 * Drives a single screen that starts, watches and stops a remote assistance session run by
 * RemoteAssistanceService. On creation it binds to the service if it is already running, and asks
 * for the overlay permission. The button either starts and binds the service or, once a session is
 * under way, shows the status dialog. After binding, the activity registers an AIDL listener whose
 * callbacks move the dialog through each stage and flip isAssistanceStartedOrStarting, which
 * decides what the button does. The binder field is the shared handle: stopping clears it, and
 * onDestroy either stops the service or only unbinds, depending on what the binder reports.
 */
package com.valledor.remoteassistance;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valledor.assistance.IRemoteAssistanceListener;
import com.valledor.assistance.service.RemoteAssistanceService;
import com.valledor.assistance.utils.NetworkUtils;
import com.valledor.assistance.utils.SharedPreferencesUtils;
import com.valledor.assistance.utils.log.LogUtils;
import com.valledor.assistance.view.LoadingViewUtil;

import java.util.List;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the overlay and
     * capture results apart by them.
     */
    private static final int ACTIVITY_REQUEST_CODE_FLOAT_OVERLAY_PERMISSION = 18;
    private static final int ACTIVITY_REQUEST_CODE_CAPTURE_PERMISSION = 19;

    private Button btnStartOrStop;
    private TextView tvServiceState;

    /**
     * Last network quality level reported through onNetworkQuality. It starts at 2, so a first
     * report of 3 still shows the bad-network toast.
     */
    private int remoteAssistanceNetworkQuality = 2;
    private RemoteAssistanceService.RemoteAssistanceBinder remoteAssistanceBinder;
    /**
     * Set to true by onServiceConnected and the start-stage callbacks, and to false by
     * onRemoteAssistanceStopped. It changes only through updateAssistanceStartStatusAndButtonUi
     * and is read by the button and dialog handlers.
     */
    private boolean isAssistanceStartedOrStarting = false;
    private RemoteAssistanceStatusDialog assistanceStatusDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initView runs first because the dialog it builds must exist before the
        // onServiceConnected that initStatus may trigger uses it.
        initView();
        initStatus();
        checkAndHandleIsSupportRemoteAssistance();
    }

    private void initView() {
        btnStartOrStop = findViewById(R.id.btn_start_or_stop_service);
        tvServiceState = findViewById(R.id.tv_service_state);
        btnStartOrStop.setOnClickListener(v -> {
            // While a session is running or starting, the button only reopens the status dialog;
            // stopping goes through the dialog's callback instead.
            if(isAssistanceStartedOrStarting) {
                assistanceStatusDialog.show();
            } else {
                if(!NetworkUtils.isNetworkConnected(MainActivity.this)) {
                    ToastUtils.show(R.string.network_not_connected);
                    return;
                }
                startRemoteAssistanceService();
            }
        });
        // The dialog's callback stops the service only while a session is running or starting, and
        // does nothing otherwise.
        assistanceStatusDialog = new RemoteAssistanceStatusDialog(MainActivity.this, () -> {
            if(isAssistanceStartedOrStarting) {
                stopRemoteAssistanceService();
            }
        });
    }

    private void initStatus() {
        // Reattaches to a service that is already running. The loading view stays up until
        // onServiceConnected hides it.
        if(isServiceAlive(MainActivity.this,
                RemoteAssistanceService.class.getName())) {
            LoadingViewUtil.showLoading(MainActivity.this, true,
                    getString(R.string.progress_loading_details));
            Intent intent = new Intent(getApplicationContext(),
                    RemoteAssistanceService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    private void checkAndHandleIsSupportRemoteAssistance() {
        // The overlay request that follows checks for M and above itself, so on these older
        // versions it does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            btnStartOrStop.setEnabled(false);
            btnStartOrStop.setText(R.string.temporary_not_support);
        }
        requestFloatViewPermission();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.d("MainActivity >> bindService--onServiceConnected <<");
            LoadingViewUtil.hideLoading(MainActivity.this);
            // Being bound counts as started, so the button switches to its view mode before any
            // listener callback arrives.
            updateAssistanceStartStatusAndButtonUi(true);
            remoteAssistanceBinder = (RemoteAssistanceService.RemoteAssistanceBinder) service;
            // The dialog gets the room id and a loading state before the listener is registered
            // under this class name and handed to notifySpecifiedListener, so it has content until
            // a callback sets new details.
            assistanceStatusDialog.setId(remoteAssistanceBinder.getRoomId());
            assistanceStatusDialog.setDetails(R.string.remote_assistance_loading);
            assistanceStatusDialog.setCanceledOnTouchOutside(false);
            assistanceStatusDialog.setProgressBarVisibility(View.VISIBLE);
            assistanceStatusDialog.show();
            // A RemoteException from either binder call is only printed, and the dialog then keeps
            // its loading text.
            try {
                remoteAssistanceBinder.registerRemoteAssistanceListener(MainActivity.class.getName(),
                        remoteAssistanceListener);
                remoteAssistanceBinder.notifySpecifiedListener(remoteAssistanceListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.d("MainActivity >> bindService--onServiceDisconnected <<");
            // Unregisters with the same key used at registration, which is the class name.
            remoteAssistanceBinder.unregisterRemoteAssistanceListener(MainActivity.class.getName(),
                    remoteAssistanceListener);
        }
    };

    /**
     * Each stage callback sets the dialog details and keeps the state as started. Among the start
     * stages, only waiting for staff and connected let a touch outside close the dialog.
     */
    private final IRemoteAssistanceListener.Stub remoteAssistanceListener = new IRemoteAssistanceListener.Stub() {
        @Override
        public void onStartRequestSign() throws RemoteException {
            LogUtils.d("MainActivity >> onStartRequestSign <<");
            assistanceStatusDialog.setDetails(R.string.remote_assistance_request_server_sign);
            assistanceStatusDialog.setCanceledOnTouchOutside(false);
            updateAssistanceStartStatusAndButtonUi(true);
        }

        @Override
        public void onStartLoginServer() throws RemoteException {
            LogUtils.d("MainActivity >> onStartLoginServer <<");
            assistanceStatusDialog.setDetails(R.string.login_im);
            assistanceStatusDialog.setCanceledOnTouchOutside(false);
            updateAssistanceStartStatusAndButtonUi(true);
        }

        @Override
        public void onStartClientEnvironmentTest() throws RemoteException {
            LogUtils.d("MainActivity >> onStartClientEnvironmentTest <<");
            assistanceStatusDialog.setDetails(R.string.connect_good_remote_assistance_server);
            assistanceStatusDialog.setCanceledOnTouchOutside(false);
            updateAssistanceStartStatusAndButtonUi(true);
        }

        @Override
        public void onStartPrepareRemoteAssistance() throws RemoteException {
            LogUtils.d("MainActivity >> onStartPrepareRemoteAssistance <<");
            assistanceStatusDialog.setDetails(R.string.ready_to_record_screen);
            assistanceStatusDialog.setCanceledOnTouchOutside(false);
            updateAssistanceStartStatusAndButtonUi(true);
        }

        @Override
        public void onWaitStaff(int roomId) throws RemoteException {
            LogUtils.d("MainActivity >> onWaitStaff, roomId:"+ roomId +" <<");
            assistanceStatusDialog.setId(roomId);
            assistanceStatusDialog.setDetails(R.string.wait_for_staff_to_access);
            assistanceStatusDialog.setCanceledOnTouchOutside(true);
            updateAssistanceStartStatusAndButtonUi(true);
        }

        @Override
        public void onRemoteAssistanceStarted() throws RemoteException {
            LogUtils.d("MainActivity >> onRemoteAssistanceStarted <<");
            assistanceStatusDialog.setDetails(R.string.remote_assistance_already_connect);
            assistanceStatusDialog.setProgressBarVisibility(View.GONE);
            assistanceStatusDialog.setCanceledOnTouchOutside(true);
            updateAssistanceStartStatusAndButtonUi(true);
        }

        @Override
        public void onCallStopRemoteAssistance() throws RemoteException {
            LogUtils.d("MainActivity >> onCallStopRemoteAssistance <<");
            // Unbinds only while a binder is held and the activity is neither finishing nor
            // destroyed.
            if(remoteAssistanceBinder != null && !isFinishing() && !isDestroyed()) {
                unbindService(serviceConnection);
            }
        }

        @Override
        public void onRemoteAssistanceStopped() throws RemoteException {
            LogUtils.d("MainActivity >> onRemoteAssistanceStopped <<");
            assistanceStatusDialog.setCanceledOnTouchOutside(true);
            // The state is reset first. The "ended" text replaces the details only when the
            // service did not stop because of an error and the dialog is showing, so an error
            // message set by onError stays visible.
            updateAssistanceStartStatusAndButtonUi(false);
            if(remoteAssistanceBinder != null && !remoteAssistanceBinder.isHasErrorStopService()
                    && assistanceStatusDialog.isShowing()) {
                assistanceStatusDialog.setDetails(R.string.remote_assistance_has_ended);
                assistanceStatusDialog.setProgressBarVisibility(View.GONE);
                assistanceStatusDialog.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        public void onError(int type, int code, String description) throws RemoteException {
            LogUtils.e("MainActivity >> Remote Assistance Error,type:" + type +
                            ",code:" + code +",msg:"+ description +" <<");
            String errorMessage;
            // Maps the error type to a message. Types 2002 and 2003, and 2004 codes other than
            // -1308, show the raw code and description; unknown types show -1 with the
            // unknown-error text. For example, type 2004 with code -1308 gives the capture-failure
            // text, while 2004 with code 5 formats 5 and the description.
            switch (type) {
                case 1001:
                    errorMessage = getString(R.string.network_not_connected);
                    break;
                case 1002:
                    errorMessage = getString(R.string.network_quality_bad_cannot_be_use_remote_assistance);
                    break;
                case 3001:
                    errorMessage = getString(R.string.busy_customer_service_route_tips);
                    break;
                case 2002:
                case 2003:
                    errorMessage = getString(R.string.remote_assistance_error_tips, code, description);
                    break;
                case 2001:
                    errorMessage = getString(R.string.remote_assistance_request_server_sign_failed);
                    break;
                case 2004:
                    // -1308: the user refused screen capture
                    if(code == -1308) {
                        errorMessage = getString(R.string.start_screen_capture_failure);
                    } else {
                        errorMessage = getString(R.string.remote_assistance_error_tips, code, description);
                    }
                    break;
                default:
                    errorMessage = getString(R.string.remote_assistance_error_tips,
                            -1,
                            getString(R.string.unknown_error));
                    break;
            }
            // An error always stops a touch outside from closing the dialog, so the message stays
            // until acted on. The dialog is shown only while the activity can still display
            // windows.
            if(assistanceStatusDialog != null) {
                assistanceStatusDialog.setCanceledOnTouchOutside(false);
                assistanceStatusDialog.setDetails(errorMessage);
                assistanceStatusDialog.setProgressBarVisibility(View.GONE);
                if(!isFinishing() && !isDestroyed()) {
                    if(!assistanceStatusDialog.isShowing()) {
                        assistanceStatusDialog.show();
                    }
                }
            }
        }

        @Override
        public void onNetworkQuality(int level) throws RemoteException {
            // Toasts only on the step into level 3, and repeated 3 reports stay silent. For
            // example, the sequence 2, 3, 3, 1, 3 toasts twice.
            int previousLevel = remoteAssistanceNetworkQuality;
            remoteAssistanceNetworkQuality = level;
            // 3: bad network quality
            if (remoteAssistanceNetworkQuality == 3
                    && previousLevel != 3) {
                ToastUtils.show(R.string.network_quality_bad);
            }
        }
    };

    private void startRemoteAssistanceService() {
        LoadingViewUtil.showLoading(MainActivity.this,true,
                getString(R.string.progress_loading_details));
        // The package is set so this action intent names a target, which startService and
        // bindService require for services on Lollipop and later.
        Intent intent = new Intent("com.valledor.assistance.service.REMOTE_ASSISTANCE_SERVICE");
        intent.setPackage("com.valledor.remoteassistance");
        // userId is sent and startService called only when the service is not running, so a
        // running session is reused. Starting it keeps the service alive beyond this binding, and
        // bindService always follows to attach the listener.
        if(!isServiceAlive(MainActivity.this, RemoteAssistanceService.class.getName())) {
            intent.putExtra("userId", obtainAndGenerateUserId());
            startService(intent);
        }
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void stopRemoteAssistanceService() {
        if(remoteAssistanceBinder != null) {
            remoteAssistanceBinder.stopService();
            // Clearing the binder marks the activity as detached, so onDestroy and later callbacks
            // skip it.
            remoteAssistanceBinder = null;
        }
    }

    /**
     * Returns the stored id, or else builds a 32-character id from a random UUID with its four
     * dashes removed and saves it, so later starts send the same id.
     */
    private String obtainAndGenerateUserId() {
        String userId = SharedPreferencesUtils.getInstance().getString("userid");
        if (userId == null) {
            userId = UUID.randomUUID().toString().replace("-", "");
            SharedPreferencesUtils.getInstance().save("userid", userId);
        }
        return userId;
    }

    /**
     * Request overlay Permission
     */
    private void requestFloatViewPermission() {
        // Opens this app's overlay settings page only on M and above when overlay drawing is not
        // yet allowed; the outcome is handled in onActivityResult.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FLOAT_OVERLAY_PERMISSION);
        }
    }

    /**
     * Request screen capture permission
     */
    private void requestCapturePermission() {
        // Returns without asking below Lollipop, where MediaProjectionManager does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                ACTIVITY_REQUEST_CODE_CAPTURE_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_REQUEST_CODE_FLOAT_OVERLAY_PERMISSION ||
                requestCode == ACTIVITY_REQUEST_CODE_CAPTURE_PERMISSION) {
            // Declining either the overlay or the capture permission closes the activity. The
            // overlay settings screen never returns OK, so that permission is checked itself.
            if (requestCode == ACTIVITY_REQUEST_CODE_FLOAT_OVERLAY_PERMISSION
                    ? !Settings.canDrawOverlays(this) : resultCode != Activity.RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Scans every entry returned by getRunningServices for a matching class name. The MAX_VALUE
     * limit places no cap on the list size.
     */
    private boolean isServiceAlive(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            if (className.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void updateAssistanceStartStatusAndButtonUi(boolean isAssistanceStartedOrStarting) {
        // Returns early when nothing changes, so repeated stage callbacks don't rewrite the texts.
        if(this.isAssistanceStartedOrStarting == isAssistanceStartedOrStarting) {
            return;
        }
        this.isAssistanceStartedOrStarting = isAssistanceStartedOrStarting;
        if(isAssistanceStartedOrStarting) {
            btnStartOrStop.setText(R.string.main_view_remote_assistance);
            tvServiceState.setText(R.string.main_remote_assistance_started);
        } else {
            btnStartOrStop.setText(R.string.main_start_remote_assistance);
            tvServiceState.setText(R.string.main_remote_assistance_not_start);
        }
    }

    @Override
    protected void onDestroy() {
        // When the binder reports the assistance as stopped, the service is stopped and the
        // listener unregistered through a saved copy, because stopRemoteAssistanceService clears
        // the field. Otherwise the activity only unbinds and leaves the service in place.
        if(remoteAssistanceBinder != null) {
            if(remoteAssistanceBinder.isStopAssistance()) {
                RemoteAssistanceService.RemoteAssistanceBinder binder = remoteAssistanceBinder;
                stopRemoteAssistanceService();
                binder.unregisterRemoteAssistanceListener(getClass().getName(),
                        remoteAssistanceListener);
            } else {
                unbindService(serviceConnection);
            }
            remoteAssistanceBinder = null;
        }
        // Dismisses a showing dialog so its window does not outlive the activity.
        if(assistanceStatusDialog != null && assistanceStatusDialog.isShowing()) {
            assistanceStatusDialog.dismiss();
        }
        super.onDestroy();
    }
}
