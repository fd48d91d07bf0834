package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

class SharedDevicePreferences(context: Context) : UserPrefs {

    /**
     * Uses the application context so this object never keeps a shorter-lived context alive.
     * MODE_PRIVATE limits the file to this app.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "com.melvinia.beacon.devicePrefs",
        Context.MODE_PRIVATE
    )

    /**
     * Stores the value under the "app_id" key.
     */
    override fun setAppId(appId: String) {
        prefs.edit { putString(PREF_APP_ID, appId) }
    }

    override fun getAppId(): String? {
        return prefs.getString(PREF_APP_ID, null)
    }

    override fun setDeviceId(deviceId: String) {
        prefs.edit { putString(PREF_DEVICE_ID, deviceId) }
    }

    // Creates and stores a random device ID the first time one is requested
    @Synchronized
    override fun getDeviceId(): String {
        // The lock makes the read, create and store one step across getDeviceId calls, so concurrent
        // first calls all return the same ID.
        val deviceId = prefs.getString(PREF_DEVICE_ID, null)
        return if (deviceId != null) {
            deviceId
        } else {
            val newDeviceId = UUID.randomUUID().toString()
            setDeviceId(newDeviceId)
            newDeviceId
        }
    }

    override fun clearDeviceId() {
        // Removes only the device ID, so the next getDeviceId call creates and stores a new one.
        prefs.edit { remove(PREF_DEVICE_ID) }
    }

    override fun setPushToken(token: String) {
        prefs.edit { putString(PREF_PUSH_TOKEN, token) }
    }

    override fun getPushToken(): String {
        // Returns "" rather than null when nothing is stored.
        return prefs.getString(PREF_PUSH_TOKEN, null) ?: ""
    }

    override fun setPushTokenRegistered(registered: Boolean) {
        prefs.edit { putBoolean(PREF_PUSH_TOKEN_REGISTERED, registered) }
    }

    override fun isPushTokenRegistered(): Boolean {
        return prefs.getBoolean(PREF_PUSH_TOKEN_REGISTERED, false)
    }

    companion object {
        private const val PREF_APP_ID = "app_id"
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_PUSH_TOKEN = "push_token"
        private const val PREF_PUSH_TOKEN_REGISTERED = "push_token_registered"
    }
}
