package app.beacon.session;

/**
 * Added through BeaconController.addLifecycleListener and removed with removeLifecycleListener.
 */
public interface LifecycleCallback {
    void onStart();

    void onResume();

    void onStop();
}
