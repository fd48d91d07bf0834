/*
 * Wrapper that Moshi fills from a JSON object's status field.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

data class CustomerStatusApi(@Json(name = "status") val status: CustomerStatus)
