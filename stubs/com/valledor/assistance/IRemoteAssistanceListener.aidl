// Stand-in for the remote assistance SDK (stubs/): the callbacks of a session, as the app uses them.
package com.valledor.assistance;

interface IRemoteAssistanceListener {
    void onStartRequestSign();
    void onStartLoginServer();
    void onStartClientEnvironmentTest();
    void onStartPrepareRemoteAssistance();
    void onWaitStaff(int roomId);
    void onRemoteAssistanceStarted();
    void onCallStopRemoteAssistance();
    void onRemoteAssistanceStopped();
    void onError(int type, int code, String description);
    void onNetworkQuality(int level);
}
