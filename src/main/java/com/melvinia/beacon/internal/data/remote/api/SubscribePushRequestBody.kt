/*
 * Request body naming the device to subscribe to a conversation's push notifications.
 */
package com.melvinia.beacon.internal.data.remote.api

import com.squareup.moshi.Json

data class SubscribePushRequestBody(
    @Json(name = "deviceId") val deviceId: String
)
