package app.push

import app.prefs.BeaconState
import app.prefs.UserPrefs
import app.text.util.Logger
import beacon.push.BeaconApiClient

internal class PushSubDelegate(
    private val beaconPrefs: BeaconState,
    private val devicePrefs: UserPrefs,
    private val apiClient: BeaconApiClient
) : RemoteSource {


    companion object {
        private const val TAG = "BWPushSubDelegate"

    }

    override suspend fun subscribeToConversation(conversationId: String) {
        try {
            // Registration runs first because it is what sets isPushTokenRegistered, which
            // isSubscribable requires. Once a registration has succeeded, later calls go straight
            // to subscribing.
            if (shouldRegisterPushToken()) {
                registerPushToken()
            }

            if (!isSubscribable(conversationId)) {
                return
            }

            subscribe(conversationId)

        } catch (e: Exception) {
            Logger.error(TAG, e, "Error subscribing to push notifications")
            // The error is rethrown after logging, so the caller still sees the failure.
            throw e
        }
    }

    override suspend fun registerPushToken() {
        val token = devicePrefs.pushToken

        // A whitespace-only token passes shouldRegisterPushToken, which only checks for empty,
        // but it stops here.
        if (token.isBlank()) {
            Logger.warn(TAG, "Cannot register push token: token is blank")
            return
        }

        val user = beaconPrefs.user
        val email = user?.email

        if (user == null || email.isNullOrBlank()) {
            Logger.warn(TAG, "Cannot register push token: user email is blank")
            return
        }

        val customer = apiClient.identifyCustomer(user)

        if (!customer.customerExists()) {
            Logger.warn(TAG, "Push Token registration failed: customer does not exist")
            return
        }
        val success = apiClient.registerPushToken(pushToken = token)

        if (success) {
            devicePrefs.isPushTokenRegistered = true
            Logger.info(TAG, "Push token registered successfully")

        } else {
            // Clearing the flag on failure keeps shouldRegisterPushToken true, so the next call
            // retries the registration.
            devicePrefs.isPushTokenRegistered = false
            Logger.warn(TAG, "Push token registration failed")

        }
    }

    /**
     * Whether a user email and a push token are present and the token is not registered yet.
     * Checked by [subscribeToConversation] before it attempts a push token registration.
     */
    override fun shouldRegisterPushToken(): Boolean {
        val hasEmail = beaconPrefs.user?.email?.isNotBlank() == true
        val hasToken = devicePrefs.pushToken.isNotEmpty()
        val isAlreadyRegistered = devicePrefs.isPushTokenRegistered
        return hasEmail && hasToken && !isAlreadyRegistered
    }

    private fun isSubscribable (conversationId: String): Boolean {
        // Subscribing needs a registered token. A blank conversation id is skipped without an
        // error.
        return devicePrefs.isPushTokenRegistered  && conversationId.isNotBlank()

    }

    /**
     * Subscribe this device to push notifications for the given conversation id.
     */
    private suspend fun subscribe(conversationId: String) {
        apiClient.subscribeToConversation(conversationId)
    }
}
