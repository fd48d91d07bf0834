package app.device

import app.prefs.BeaconState
import app.prefs.UserPrefs
import com.melvinia.beacon.internal.domain.model.BeaconUser

class BeaconIdentityProvider(
    private val beaconPrefs: BeaconState,
    private val devicePrefs: UserPrefs,
) : UserInfo {
    override fun getName(): String {
        return devicePrefs.getDeviceId()
    }

    override fun getEmail(): String? {
        return devicePrefs.getAppId()
    }

    /**
     * Returns the session ID from beaconPrefs, which may be null.
     */
    override fun getCompany(): String? {
        return beaconPrefs.getSessionId()
    }

    override fun getJobTitle(): String? {
        val user: BeaconUser? = beaconPrefs.getUser()
        // Null when no user is stored.
        return user?.email
    }
}
