/*
 * Turns a flat map of string keys and values into one of three typed chat notifications, chosen by
 * its action value. The companion's from checks the fields all kinds share, then picks the subtype
 * and reads its extra fields. Callers must handle NoSuchElementException for absent required keys
 * and IllegalArgumentException for blank values or an unknown action.
 */
package com.melvinia.beacon.internal.domain.model

internal sealed interface BeaconChatNotification : BeaconNotification {
    val action: String
    val chatId: String
    val title: String?
    val body: String

    data class ChatEnded(
        override val action: String,
        override val chatId: String,
        override val title: String?,
        override val body: String,
    ) : BeaconChatNotification

    data class ChatInactivity(
        override val action: String,
        override val chatId: String,
        override val title: String?,
        override val body: String,
    ) : BeaconChatNotification

    /**
     * Only replies carry an event id and optional agent details.
     */
    data class ChatReply(
        override val action: String,
        override val chatId: String,
        val eventId: String,
        override val title: String?,
        override val body: String,
        val agentName: String?,
        val agentPhotoUrl: String?,
    ) : BeaconChatNotification

    companion object {
        fun from(data: Map<String, String>): BeaconChatNotification {
            val action = data.getValue(BeaconNotification.KEY_ACTION)
            // getValue throws NoSuchElementException when the key is absent, and require throws
            // IllegalArgumentException when the value is blank.
            val chatId = data.getValue(BeaconNotification.KEY_CHAT_ID).also { require(it.isNotBlank()) { "chatId cannot be blank" } }
            val body = data.getValue(BeaconNotification.KEY_BODY).also { require(it.isNotBlank()) { "body cannot be blank" } }

            // Shared fields are checked first, so a map with an unknown action and no body fails
            // on the missing body, not on the action.
            return when (action) {
                // Title uses plain indexing, so an absent key yields null instead of an error.
                BeaconNotification.ACTION_CHAT_INACTIVITY -> ChatInactivity(
                    action = action,
                    chatId = chatId,
                    title = data[BeaconNotification.KEY_TITLE],
                    body = body,
                )

                BeaconNotification.ACTION_CHAT_ENDED -> ChatEnded(
                    action = action,
                    chatId = chatId,
                    title = data[BeaconNotification.KEY_TITLE],
                    body = body,
                )

                BeaconNotification.ACTION_AGENT_REPLY_CHAT -> {
                    // eventId is required only for replies, and other actions ignore it even when
                    // present.
                    val eventId = data.getValue(BeaconNotification.KEY_EVENT_ID)
                        .also { require(it.isNotBlank()) { "eventId cannot be blank" } }
                    ChatReply(
                        action = action,
                        chatId = chatId,
                        eventId = eventId,
                        title = data[BeaconNotification.KEY_TITLE],
                        body = body,
                        agentName = data[BeaconNotification.KEY_AGENT_NAME],
                        agentPhotoUrl = data[BeaconNotification.KEY_AGENT_PHOTO_URL],
                    )
                }

                else -> throw IllegalArgumentException("Unknown chat action: $action")
            }
        }
    }
}
