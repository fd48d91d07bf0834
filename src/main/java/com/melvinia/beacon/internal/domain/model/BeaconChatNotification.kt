package com.melvinia.beacon.internal.domain.model

/**
 * title stays nullable because twi_title is optional for every kind.
 */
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
        /**
         * Parses a push data map. A missing required key throws NoSuchElementException from
         * getValue, while a blank value or unknown action throws IllegalArgumentException, so
         * callers must handle both.
         */
        fun from(data: Map<String, String>): BeaconChatNotification {
            val action = data.getValue("twi_action")
            // Checked before the action is matched, so a blank chatId or body fails even when the
            // action is unknown.
            val chatId = data.getValue("chatId").also { require(it.isNotBlank()) { "chatId cannot be blank" } }
            val body = data.getValue("twi_body").also { require(it.isNotBlank()) { "body cannot be blank" } }

            return when (action) {
                "BEACON_CHAT_INACTIVITY" -> ChatInactivity(
                    action = action,
                    chatId = chatId,
                    title = data["twi_title"],
                    body = body,
                )

                "BEACON_CHAT_ENDED" -> ChatEnded(
                    action = action,
                    chatId = chatId,
                    title = data["twi_title"],
                    body = body,
                )

                "BEACON_CHAT_AGENT_REPLY" -> {
                    // Only agent replies require eventId; other kinds ignore it.
                    val eventId = data.getValue("eventId")
                        .also { require(it.isNotBlank()) { "eventId cannot be blank" } }
                    ChatReply(
                        action = action,
                        chatId = chatId,
                        eventId = eventId,
                        title = data["twi_title"],
                        body = body,
                        agentName = data["agentDisplayName"],
                        agentPhotoUrl = data["agentPhotoUrl"],
                    )
                }

                else -> throw IllegalArgumentException("Unknown chat action: $action")
            }
        }
    }
}
