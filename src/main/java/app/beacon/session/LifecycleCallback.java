package app.beacon.session;

/**
 * Hears the widget open, close and become ready. Added through
 * BeaconController.addLifecycleListener and removed with removeLifecycleListener.
 */
public interface LifecycleCallback {
    void onOpened();

    void onClosed();

    void onReady();
}
