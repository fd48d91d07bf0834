package com.melvinia.beacon.internal.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Data model for the Beacon chat-started event.
 *
 * @property chatId Unique chat identifier
 * @property name User's name
 * @property email User's email address
 * @property subject Chat subject
 */
@Serializable
data class BeaconChatStartedEvent(
    @SerialName("chatId") val chatId: String,
    @SerialName("name") val name: String,
    @SerialName("email") val email: String,
    @SerialName("subject") val subject: String,
) {
    companion object {
        /**
         * Extra keys in the payload are ignored, but all four fields lack defaults, so a payload
         * missing any of them still fails to decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Parses a chat-started event JSON string into BeaconChatStartedEvent.
         *
         * @param jsonString The JSON string received from the event
         * @return BeaconChatStartedEvent if parsing succeeds and chatId is not blank, null otherwise
         */
        internal fun fromJson(jsonString: String): BeaconChatStartedEvent? {
            // Every decode error is caught here, so callers only ever see null for bad input.
            return try {
                // A present but blank chatId decodes fine and is rejected only by the check below.
                val event = json.decodeFromString(serializer(), jsonString)
                // Validate required fields
                if (event.chatId.isNotBlank()) event else null
            } catch (e: Exception) {
                // Silent fail: malformed JSON yields null
                null
            }
        }
    }
}
