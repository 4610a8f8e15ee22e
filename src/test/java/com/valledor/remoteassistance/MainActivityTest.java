/*
 * Each test launches MainActivity through Robolectric against one real RemoteAssistanceService
 * built in setUp, then drives it by clicking the start/stop button, switching the shadow network
 * and moving the paused main looper forward. The service posts one stage a second and, once
 * started, a network check every three seconds, so the second counts passed to advance decide
 * which stage or check has run. Assertions read the activity's button and state texts and the
 * latest shown dialog, which is the status dialog after a start. The controller field always holds
 * the last activity launched.
 */
package com.valledor.remoteassistance;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.valledor.assistance.IRemoteAssistanceListener;
import com.valledor.assistance.service.RemoteAssistanceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/**
 * The jobs of shared/JOBS.md, from MainActivity with the real service; the test plays Android's
 * part: it creates the service, hands its binder to binds and its start intent to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private RemoteAssistanceService service;
    private RemoteAssistanceService.RemoteAssistanceBinder binder;
    private ActivityController<MainActivity> controller;
    /**
     * The intent the activity passed to startService, kept so that tests can compare its userId
     * across starts.
     */
    private Intent startedIntent;
    /**
     * Captured when the test object is built, while the default network is active, so tests can
     * restore it after setting the active network to null.
     */
    private final NetworkInfo network = connectivityManager.getActiveNetworkInfo();

    @Before
    public void setUp() {
        // The overlay permission is granted by default so that launches skip the settings request;
        // only the first test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        // create() runs onCreate only; nothing starts a session until startSession hands the
        // activity's intent to onStartCommand.
        service = Robolectric.buildService(RemoteAssistanceService.class).create().get();
        // onBind returns the service's single binder whatever the intent is, so null is enough
        // here.
        binder = (RemoteAssistanceService.RemoteAssistanceBinder) service.onBind(null);
        // Any bindService call for this component receives this binder, so the activity registers
        // its listener on the same service that the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RemoteAssistanceService.class), binder);
        // Android calls onServiceDisconnected only when the service's process dies.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Test
    public void startShowsNotStartedAndClosesWhenOverlayIsRefused() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();
        assertTrue(app instanceof RemoteAssistanceApplication);
        assertNotStarted();
        // Without the overlay permission, launching goes straight to the settings screen for this
        // app's package.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:com.valledor.remoteassistance", request.getDataString());
        // A cancelled result while the permission is still refused finishes the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        // The settings screen never returns OK, also when the user grants the permission there.
        MainActivity granted = launch();
        // The permission is granted before the cancelled result arrives, and the activity stays
        // open, so it checks the permission itself rather than the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(granted).receiveResult(shadowOf(granted).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(granted.isFinishing());
    }

    @Test
    public void startNeedsNetworkThenShowsEveryStage() {
        launch();
        // With no active network, a click only shows a toast and starts no service.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        click();
        assertEquals(string(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        startSession();
        // The userId is 32 lowercase hex characters.
        assertTrue(startedIntent.getStringExtra("userId").matches("[0-9a-f]{32}"));
        // The first dialog ever shown is the loading ProgressDialog, which must be dismissed once
        // the service is bound and started.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof ProgressDialog && !loading.isShowing());
        assertEquals(app.getString(R.string.remote_assistance_room_id, binder.getRoomId()),
                dialogText(R.id.tv_room_id));
        assertEquals(string(R.string.remote_assistance_loading), dialogText(R.id.tv_details));
        // The first stage is posted one second after onStartCommand, and each later stage one
        // second after the one before. Each advance(1) therefore runs exactly one stage: sign
        // request at 1 s, IM login at 2 s, environment test at 3 s, recording at 4 s, waiting for
        // staff at 5 s and connected at 6 s.
        for (int stage : new int[]{R.string.remote_assistance_request_server_sign, R.string.login_im,
                R.string.connect_good_remote_assistance_server, R.string.ready_to_record_screen,
                R.string.wait_for_staff_to_access, R.string.remote_assistance_already_connect}) {
            advance(1);
            assertEquals(string(stage), dialogText(R.id.tv_details));
        }
        // Once connected, the progress bar is hidden and the button's text changes from start to
        // view.
        assertEquals(View.GONE, progressBarVisibility());
        assertEquals(string(R.string.main_view_remote_assistance), activityText(R.id.btn_start_or_stop_service));
        assertEquals(string(R.string.main_remote_assistance_started), activityText(R.id.tv_service_state));
    }

    @Test
    public void buttonReopensTheDialogWhileStarted() {
        launch();
        startSession();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // While a session runs, the button brings back the same dismissed dialog and does not
        // start the service again.
        click();
        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopEndsTheSessionAndKeepsTheUserId() {
        launch();
        startSession();
        // Two seconds reach the login stage, so the stop happens mid-setup.
        advance(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_stop).performClick();
        // Ten seconds would run any stage that was still posted; the asserts show that none kept
        // the session alive.
        advance(10);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotStarted();
        assertEquals(string(R.string.remote_assistance_has_ended), dialogText(R.id.tv_details));
        assertEquals(View.GONE, progressBarVisibility());

        // A second start sends the same userId as the first, so the id outlives the ended session.
        click();
        assertEquals(startedIntent.getStringExtra("userId"),
                shadowOf(app).getNextStartedService().getStringExtra("userId"));
    }

    @Test
    public void lostNetworkWarnsThenStopsWithTheError() {
        launch();
        startSession();
        // After six seconds the session is connected, and the next network check is due three
        // seconds later.
        advance(6);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        // At 9 s the check finds no network: it reports quality 3 once, because the stage is the
        // started one, then reports error 1001 and stops with an error. Only that one bad-quality
        // toast appears, since the good quality reported at 3 s shows none.
        advance(3);
        assertEquals(string(R.string.network_quality_bad), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(string(R.string.network_not_connected), dialogText(R.id.tv_details));
        assertTrue(binder.isHasErrorStopService());
        assertNotStarted();
    }

    @Test
    public void newActivityReattachesToTheRunningSession() {
        // The service is started directly, before any activity exists, and five seconds bring it
        // to the waiting-for-staff stage.
        service.onStartCommand(new Intent().putExtra("userId", "user"), 0, 1);
        advance(5);
        // The activity only sees a session if ActivityManager lists the service as running, so the
        // test adds it to the shadow's service list.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RemoteAssistanceService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        launch();
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof ProgressDialog && !loading.isShowing());
        // The new activity binds once, and the replayed current stage sets the dialog to the
        // waiting-for-staff text.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(string(R.string.wait_for_staff_to_access), dialogText(R.id.tv_details));
        assertEquals(string(R.string.main_remote_assistance_started), activityText(R.id.tv_service_state));
    }

    @Test
    public void leavingMidSessionOnlyUnbinds() {
        launch();
        startSession();
        // Destroying the activity unbinds it but leaves the session running. Over the next six
        // seconds the service neither stops nor loses the activity's listener, which stays
        // registered as the only entry.
        controller.destroy();
        advance(6);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(binder.isStopAssistance());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(1, listeners().size());
    }

    @Test
    public void leavingAfterAnErrorStopStopsTheServiceAndUnregisters() {
        launch();
        startSession();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        // Without a network, the environment test at 3 s fails; the stage is not the started one,
        // so only the error and the stop are reported, with no quality value.
        advance(3);
        assertEquals(string(R.string.network_not_connected), dialogText(R.id.tv_details));
        assertTrue(binder.isStopAssistance());
        // After an error stop, destroying the activity also stops the service and removes its
        // listener.
        controller.destroy();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(listeners().isEmpty());
    }

    @Test
    public void errorsAndNetworkQualityFollowTheirRules() throws Exception {
        launch();
        startSession();
        // The activity registers under its class name, which is the key used to fetch its listener
        // here.
        IRemoteAssistanceListener listener = listeners().get(MainActivity.class.getName());
        // Error 2004 with code -1308 shows the screen-capture failure text.
        listener.onError(2004, -1308, "refused");
        assertEquals(string(R.string.start_screen_capture_failure), dialogText(R.id.tv_details));
        // Error 2002 shows the tips text with the code and message it was given.
        listener.onError(2002, 7, "sign");
        assertEquals(app.getString(R.string.remote_assistance_error_tips, 7, "sign"), dialogText(R.id.tv_details));
        // An unrecognized error type such as 42 drops its own code and message in favour of -1 and
        // the unknown-error text.
        listener.onError(42, 7, "odd");
        assertEquals(app.getString(R.string.remote_assistance_error_tips, -1, string(R.string.unknown_error)),
                dialogText(R.id.tv_details));
        // Bad quality (3) shows a toast only when the level before it was not bad: the first 3
        // toasts, the second is silent, the 1 resets it and the last 3 toasts again, giving two
        // toasts.
        for (int level : new int[]{3, 3, 1, 3}) {
            listener.onNetworkQuality(level);
        }
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // new controller replaces any earlier one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private void startSession() {
        click();
        // Cleared after reading so that later getNextStartedService calls see only starts made
        // after this one.
        startedIntent = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices();
        service.onStartCommand(startedIntent, 0, 1);
        // idle runs what is already due without moving the clock, so binding and start callbacks
        // run but the first stage, due at 1 s, has not yet fired.
        shadowOf(getMainLooper()).idle();
    }

    private void click() {
        controller.get().findViewById(R.id.btn_start_or_stop_service).performClick();
    }

    /** Second by second, since idleFor runs what is due at its end only once. */
    private void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, IRemoteAssistanceListener> listeners() {
        // Reads the service's private listeners map by reflection, keyed by the names passed at
        // registration.
        return (Map<String, IRemoteAssistanceListener>) ReflectionHelpers.getField(service, "listeners");
    }

    private void assertNotStarted() {
        assertEquals(string(R.string.main_start_remote_assistance), activityText(R.id.btn_start_or_stop_service));
        assertEquals(string(R.string.main_remote_assistance_not_start), activityText(R.id.tv_service_state));
    }

    private String activityText(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Reads from the most recently shown dialog, so this only works once the status dialog has
     * replaced the loading dialog as the latest.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private int progressBarVisibility() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.progress_bar).getVisibility();
    }

    private String string(int resId) {
        return app.getString(resId);
    }
}
