package app.session

import android.content.Context
import app.beacon.session.BeaconCoordinator

/**
 * Extension functions that forward side-effects to [BeaconCoordinator].
 *
 * A safe cast is used, so controllers that are not a [BeaconCoordinator] are ignored
 * instead of throwing a ClassCastException.
 */
fun BeaconController.initDependencies(context: Context) {
    (this as? BeaconCoordinator)?.initDependencies(context)
}

/**
 * Same safe-cast rule as above. A controller that is not a BeaconCoordinator is left unchanged.
 */
fun BeaconController.setBeaconVisible(visible: Boolean) {
    (this as? BeaconCoordinator)?.setBeaconVisible(visible)
}
