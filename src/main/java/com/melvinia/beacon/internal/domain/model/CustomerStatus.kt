/*
 * Customer statuses read by Moshi from matching JSON names; only NOT_CREATED means no customer
 * exists.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

enum class CustomerStatus {
    @Json(name = "CREATED")
    CREATED,

    @Json(name = "UPDATED")
    UPDATED,

    @Json(name = "NOT_CREATED")
    NOT_CREATED;

    internal fun customerExists(): Boolean = (this != NOT_CREATED)
}
