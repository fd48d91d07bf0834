/*
 * Retrofit interface whose three suspending PUT calls register a push token, subscribe a device to
 * a conversation, and identify a customer. Each sends the Authorization value exactly as passed in
 * and returns the whole Response, so callers must check the HTTP status themselves.
 */
package com.melvinia.beacon.internal.data.remote.api

import com.melvinia.beacon.internal.domain.model.CustomerStatusApi
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path

interface PushApiService {
    @PUT("{beaconId}/mobile-apps/{vendorId}/push-tokens/{deviceId}")
    suspend fun registerPushToken(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("vendorId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body body: RegisterPushTokenRequestBody
    ): Response<ResponseBody>

    @PUT("{beaconId}/conversations/{conversationId}/mobile-subscriber")
    suspend fun subscribeToConversation(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Path("conversationId") conversationId: String,
        @Body body: SubscribePushRequestBody
    ): Response<ResponseBody>

    /**
     * Only this call has its body parsed, into CustomerStatusApi; the other two return a raw
     * ResponseBody.
     */
    @PUT("{beaconId}/customers")
    suspend fun identifyCustomer(
        @Header("Authorization") header: String,
        @Path("beaconId") beaconId: String,
        @Body body: IdentifyCustomerRequestBody
    ): Response<CustomerStatusApi>
}
