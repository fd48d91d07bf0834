/*
 * Push-token request body; platform is "android" unless the caller passes another value.
 */
package com.melvinia.beacon.internal.data.remote.api

import com.squareup.moshi.Json

data class RegisterPushTokenRequestBody(
    @Json(name = "token") val token: String,
    @Json(name = "platform") val platform: String = "android"
)
