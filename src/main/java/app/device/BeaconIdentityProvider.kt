/*
 * Answers UserInfo queries by reading stored state on every call: device and app IDs come from
 * devicePrefs, the beacon ID and user email from beaconPrefs.
 */
package app.device

import app.prefs.BeaconState
import app.prefs.UserPrefs
import com.melvinia.beacon.internal.domain.model.BeaconUser

class BeaconIdentityProvider(
    private val beaconPrefs: BeaconState,
    private val devicePrefs: UserPrefs,
) : UserInfo {
    override fun getDeviceId(): String {
        return devicePrefs.getDeviceId()
    }

    override fun getAppId(): String? {
        return devicePrefs.getAppId()
    }

    /**
     * Returns the beacon ID from beaconPrefs, which may be null.
     */
    override fun getBeaconId(): String? {
        return beaconPrefs.getBeaconId()
    }

    override fun getUserEmail(): String? {
        // The email is null when no user is stored.
        val user: BeaconUser? = beaconPrefs.getUser()
        return user?.email
    }
}
