/*
 * Moshi request body for identifyCustomer: profile fields may be null, while attributes is always
 * a non-null string-to-string map.
 */
package com.melvinia.beacon.internal.data.remote.api

import com.squareup.moshi.Json

data class IdentifyCustomerRequestBody(
    @Json(name = "name") val name: String?,
    @Json(name = "company") val company: String?,
    @Json(name = "jobTitle") val jobTitle: String?,
    @Json(name = "avatar") val avatar: String?,
    @Json(name = "attributes") val attributes: Map<String, String>
)
