/*
 * Holds a user's email, optional profile fields and custom properties, serializable with kotlinx,
 * and flattens them into one map keyed by field name.
 */
package com.melvinia.beacon.internal.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class BeaconUser @JvmOverloads constructor(
    val email: String,
    val name: String? = null,
    val company: String? = null,
    val jobTitle: String? = null,
    val avatar: String? = null,
    val signature: String? = null,
    val customerProperties: Map<String, String> = mapOf()
) {
    internal fun toMap(): Map<String, Any> =
        buildMap<String, Any> {
            put("email", email)
            name?.let { put("name", it) }
            company?.let { put("company", it) }
            jobTitle?.let { put("jobTitle", it) }
            avatar?.let { put("avatar", it) }
            signature?.let { put("signature", it) }
            // Null fields are left out, and custom properties go in last, so a property named
            // email or name overwrites the built-in value.
            putAll(customerProperties)
        }
}
