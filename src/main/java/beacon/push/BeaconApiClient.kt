/*
 * Sends three push calls to PushApiService on the IO dispatcher: identifying the customer,
 * registering a push token and subscribing to a conversation. Each call reads the ids it needs
 * from UserInfo at call time. When a required id is blank, it returns a fallback (NOT_CREATED or
 * false) and sends no request. Otherwise it sends an identity string plus a request body. A
 * non-success response becomes an HttpException, and every exception is logged and rethrown, so
 * callers can tell missing local data (a returned fallback) from a failed request (a throw).
 */
package beacon.push

import app.device.UserInfo
import app.text.util.Logger
import com.melvinia.beacon.internal.data.remote.api.IdentifyCustomerRequestBody
import com.melvinia.beacon.internal.data.remote.api.PushApiService
import com.melvinia.beacon.internal.data.remote.api.RegisterPushTokenRequestBody
import com.melvinia.beacon.internal.data.remote.api.SubscribePushRequestBody
import com.melvinia.beacon.internal.domain.model.BeaconUser
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class BeaconApiClient(
    private val identityProvider: UserInfo,
    private val apiService: PushApiService,
) {
    // Value passed to the API as the caller's identity
    private fun buildIdentityString(): String {
        // A null email still yields an identity string, with nothing after Email=; the device id
        // is inserted as read, without a check.
        val email = identityProvider.userEmail ?: ""
        val deviceId = identityProvider.deviceId
        return "Beacon Email=$email,DeviceId=$deviceId"
    }

    /**
     * The body carries the user's profile fields but not user.email, which is only checked for
     * blankness. The email that reaches the server is the one in the identity string, taken from
     * UserInfo.
     */
    suspend fun identifyCustomer(user: BeaconUser): CustomerStatus = withContext(Dispatchers.IO) {
        try {
            val beaconId = identityProvider.beaconId
            if (beaconId.isNullOrBlank()) {
                Logger.warn("BeaconApiClient", "Cannot identify customer: beaconId is blank")
                return@withContext CustomerStatus.NOT_CREATED
            }
            if (user.email.isBlank()) {
                Logger.warn("BeaconApiClient", "Cannot identify customer: email is blank")
                return@withContext CustomerStatus.NOT_CREATED
            }

            val identity = buildIdentityString()
            val requestBody = IdentifyCustomerRequestBody(
                user.name,
                user.company,
                user.jobTitle,
                user.avatar,
                user.customerProperties,
            )

            // beaconId is non-null here because Kotlin smart-casts it after the isNullOrBlank
            // check above.
            val response = apiService.identifyCustomer(identity, beaconId, requestBody)
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
            // A successful response with no body counts as NOT_CREATED, not as an error.
            val status = response.body()?.status ?: CustomerStatus.NOT_CREATED
            Logger.info("BeaconApiClient", "Customer identified successfully: $status")
            status
        } catch (e: Exception) {
            Logger.error("BeaconApiClient", e, "Error identifying customer")
            throw e
        }
    }

    /**
     * Returns true only after a successful response; false means no request was sent because
     * beaconId or appId was blank.
     */
    suspend fun registerPushToken(pushToken: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val beaconId = identityProvider.beaconId
            val appId = identityProvider.appId
            val deviceId = identityProvider.deviceId

            // Only a blank beaconId or appId returns false; deviceId is sent without being checked.
            if (beaconId.isNullOrBlank()) {
                Logger.warn("BeaconApiClient", "Cannot register push token: beaconId is blank")
                return@withContext false
            }
            if (appId.isNullOrBlank()) {
                Logger.warn("BeaconApiClient", "Cannot register push token: appId is blank")
                return@withContext false
            }

            val identity = buildIdentityString()
            val requestBody = RegisterPushTokenRequestBody(pushToken)

            // beaconId and appId are smart-cast to non-null by the two checks above.
            val response = apiService.registerPushToken(identity, beaconId, appId, deviceId, requestBody)
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
            Logger.info("BeaconApiClient", "Push token registered successfully")
            true
        } catch (e: Exception) {
            Logger.error("BeaconApiClient", e, "Error when registering the Push Token")
            throw e
        }
    }

    /**
     * Follows the same pattern as registerPushToken, but only beaconId gates the call;
     * conversationId is passed through unchecked, so a blank one still reaches the server.
     */
    suspend fun subscribeToConversation(conversationId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val beaconId = identityProvider.beaconId
            val deviceId = identityProvider.deviceId

            // Only the beaconId is required; deviceId goes into the body as read.
            if (beaconId.isNullOrBlank()) {
                Logger.warn("BeaconApiClient", "Cannot subscribe to conversation: beaconId is blank")
                return@withContext false
            }

            val identity = buildIdentityString()
            val requestBody = SubscribePushRequestBody(deviceId)

            val response = apiService.subscribeToConversation(identity, beaconId, conversationId, requestBody)
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
            Logger.info("BeaconApiClient", "Subscribed to conversation push notifications")
            true
        } catch (e: Exception) {
            Logger.error("BeaconApiClient", e, "Error subscribing to conversation push")
            throw e
        }
    }
}
