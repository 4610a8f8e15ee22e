// Stand-in for the remote assistance SDK (stubs/): the service plays the remote side (the signing
// server, the IM server and the staff member who joins) plainly, one stage after another, and
// watches the network while the session runs.
package com.valledor.assistance.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.valledor.assistance.IRemoteAssistanceListener;
import com.valledor.assistance.utils.NetworkUtils;
import com.valledor.assistance.utils.log.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class RemoteAssistanceService extends Service {

    private static final long STAGE_DELAY_MILLIS = 1000;
    private static final long NETWORK_CHECK_MILLIS = 3000;
    private static final int STAGE_ENVIRONMENT_TEST = 2;
    private static final int STAGE_STARTED = 5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, IRemoteAssistanceListener> listeners = new LinkedHashMap<>();
    private final RemoteAssistanceBinder binder = new RemoteAssistanceBinder();
    private int roomId;
    /** -1 before the first stage, then 0 (sign request) to STAGE_STARTED (staff connected). */
    private int stage = -1;
    private boolean stopped;
    private boolean hasErrorStop;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (roomId == 0 && intent != null && intent.getStringExtra("userId") != null) {
            roomId = 100000 + new Random().nextInt(900000);
            handler.postDelayed(this::nextStage, STAGE_DELAY_MILLIS);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void nextStage() {
        stage++;
        tellAll(this::tellStage);
        if (stage == STAGE_ENVIRONMENT_TEST && !checkNetwork()) {
            return;
        }
        if (stage < STAGE_STARTED) {
            handler.postDelayed(this::nextStage, STAGE_DELAY_MILLIS);
        } else {
            handler.postDelayed(this::watchNetwork, NETWORK_CHECK_MILLIS);
        }
    }

    private void watchNetwork() {
        if (checkNetwork()) {
            handler.postDelayed(this::watchNetwork, NETWORK_CHECK_MILLIS);
        }
    }

    /**
     * Reports the network quality (1 good, 3 bad); without a network the session stops with an
     * error. Returns whether the network is connected.
     */
    private boolean checkNetwork() {
        boolean connected = NetworkUtils.isNetworkConnected(this);
        if (connected || stage == STAGE_STARTED) {
            tellAll(listener -> listener.onNetworkQuality(connected ? 1 : 3));
        }
        if (!connected) {
            tellAll(listener -> listener.onError(1001, -1, "network not connected"));
            stopAssistance(true);
        }
        return connected;
    }

    private void tellStage(IRemoteAssistanceListener listener) throws RemoteException {
        switch (stage) {
            case 0:
                listener.onStartRequestSign();
                break;
            case 1:
                listener.onStartLoginServer();
                break;
            case STAGE_ENVIRONMENT_TEST:
                listener.onStartClientEnvironmentTest();
                break;
            case 3:
                listener.onStartPrepareRemoteAssistance();
                break;
            case 4:
                listener.onWaitStaff(roomId);
                break;
            case STAGE_STARTED:
                listener.onRemoteAssistanceStarted();
                break;
        }
    }

    private void stopAssistance(boolean error) {
        handler.removeCallbacksAndMessages(null);
        if (!stopped) {
            stopped = true;
            hasErrorStop = error;
            tellAll(IRemoteAssistanceListener::onCallStopRemoteAssistance);
            tellAll(IRemoteAssistanceListener::onRemoteAssistanceStopped);
        }
        stopSelf();
    }

    private void tellAll(ListenerCall call) {
        for (IRemoteAssistanceListener listener : listeners.values()) {
            try {
                call.on(listener);
            } catch (RemoteException e) {
                LogUtils.e("RemoteAssistanceService >> " + e + " <<");
            }
        }
    }

    private interface ListenerCall {
        void on(IRemoteAssistanceListener listener) throws RemoteException;
    }

    public class RemoteAssistanceBinder extends Binder {

        public int getRoomId() {
            return roomId;
        }

        public void registerRemoteAssistanceListener(String key, IRemoteAssistanceListener listener) {
            listeners.put(key, listener);
        }

        public void unregisterRemoteAssistanceListener(String key, IRemoteAssistanceListener listener) {
            listeners.remove(key, listener);
        }

        /**
         * Tells one listener the stage that the session is in now.
         */
        public void notifySpecifiedListener(IRemoteAssistanceListener listener) throws RemoteException {
            tellStage(listener);
        }

        public void stopService() {
            stopAssistance(false);
        }

        public boolean isStopAssistance() {
            return stopped;
        }

        public boolean isHasErrorStopService() {
            return hasErrorStop;
        }
    }
}
