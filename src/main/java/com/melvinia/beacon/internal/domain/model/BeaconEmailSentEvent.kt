/*
 * Parses a JSON string into an email-sent event with a numeric conversation id, an email and a
 * name, and returns null instead of throwing when parsing fails.
 */
package com.melvinia.beacon.internal.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
internal data class BeaconEmailSentEvent(
    @SerialName("conversationId")
    val conversationId: Long,
    @SerialName("email")
    val email: String,
    @SerialName("name")
    val name: String,
) {
    companion object {
        private val json = Json {
            ignoreUnknownKeys = true // Ignore extra fields
        }

        /**
         * Any exception becomes null, including a missing field or a non-numeric conversationId
         * such as "abc", so callers must handle null.
         */
        internal fun fromJson(jsonString: String): BeaconEmailSentEvent? {
            return try {
                json.decodeFromString(jsonString)
            } catch (e: Exception) {
                null // Return null if parsing fails
            }
        }
    }
}
