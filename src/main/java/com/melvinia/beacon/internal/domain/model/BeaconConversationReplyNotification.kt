/*
 * Turns a push data map into a conversation reply notification. Conversation id, body and action
 * must be present, and id and body must also be non-blank. Title, mailbox id and agent fields are
 * optional and stay null when absent.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconConversationReplyNotification(
    val action: String,
    val conversationId: String,
    val title: String?,
    val mailboxId: String?,
    val body: String,
    val agentName: String?,
    val agentPhotoUrl: String?
) : BeaconNotification {

    companion object {

        fun from(data: Map<String, String>): BeaconConversationReplyNotification {
            // getValue throws NoSuchElementException when the key is missing, so a payload without
            // a conversation id fails before the blank check runs.
            val conversationId = data.getValue(BeaconNotification.KEY_CONVERSATION_ID)

            require(conversationId.isNotBlank()) { "conversationId cannot be blank" }

            val body = data.getValue(BeaconNotification.KEY_BODY)
            require(body.isNotBlank()) { "body cannot be blank" }

            // The action must be present but, unlike id and body, it is not checked for blank.
            val action = data.getValue(BeaconNotification.KEY_ACTION)

            return BeaconConversationReplyNotification(
                action = action,
                conversationId = conversationId,
                title = data[BeaconNotification.KEY_TITLE],
                mailboxId = data[BeaconNotification.KEY_MAILBOX_ID],
                body = body,
                agentName = data[BeaconNotification.KEY_AGENT_NAME],
                agentPhotoUrl = data[BeaconNotification.KEY_AGENT_PHOTO_URL]
            )
        }
    }
}
