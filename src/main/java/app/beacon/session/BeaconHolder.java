/*
 * Holds the process-wide BeaconController, which starts as BeaconCoordinator.INSTANCE. Because the
 * field is volatile, any thread reads the current delegate.
 */
package app.beacon.session;

import app.session.BeaconController;

public final class BeaconHolder {
    public static final BeaconHolder INSTANCE = new BeaconHolder();
    private static volatile BeaconController delegate = BeaconCoordinator.INSTANCE;

    private BeaconHolder() {
    }

    public static final BeaconController getDelegate() {
        return delegate;
    }
}
