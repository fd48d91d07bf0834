/*
 * Holds the payload keys and action values shared by notifications, and sorts a data map by its
 * action key alone. A map is a conversation when its action equals the thread reply action, and a
 * chat when its action is one of three chat actions.
 */
package com.melvinia.beacon.internal.domain.model

internal interface BeaconNotification {

    companion object {

        internal const val KEY_ACTION = "twi_action"
        internal const val KEY_BODY = "twi_body"
        internal const val KEY_TITLE = "twi_title"
        internal const val KEY_CONVERSATION_ID = "conversationId"
        internal const val KEY_CHAT_ID = "chatId"
        internal const val KEY_EVENT_ID = "eventId"
        internal const val KEY_MAILBOX_ID = "mailboxId"
        internal const val KEY_AGENT_NAME = "agentDisplayName"
        internal const val KEY_AGENT_PHOTO_URL = "agentPhotoUrl"

        // Conversation actions
        internal const val ACTION_AGENT_REPLY_CONVERSATION = "BEACON_THREAD_REPLY"

        // Chat actions
        internal const val ACTION_AGENT_REPLY_CHAT = "BEACON_CHAT_AGENT_REPLY"
        internal const val ACTION_CHAT_ENDED = "BEACON_CHAT_ENDED"
        internal const val ACTION_CHAT_INACTIVITY = "BEACON_CHAT_INACTIVITY"

        /**
         * contains takes the nullable action here, so a missing action is simply not found and
         * isChat returns false.
         */
        private val SUPPORTED_CHAT_ACTIONS =
            setOf(
                ACTION_CHAT_INACTIVITY,
                ACTION_CHAT_ENDED,
                ACTION_AGENT_REPLY_CHAT
            )

        /**
         * Only KEY_ACTION is read, so other keys are not checked; a map holding only twi_action
         * set to BEACON_CHAT_ENDED returns true.
         */
        fun isBeaconNotification(data: Map<String, String>?): Boolean {
            return isConversation(data) || isChat(data)
        }

        /**
         * Null data or a missing action gives null, which never equals the constant, so the result
         * is false.
         */
        fun isConversation(data: Map<String, String>?): Boolean {
            val action = data?.get(KEY_ACTION)
            return ACTION_AGENT_REPLY_CONVERSATION == action
        }

        fun isChat(data: Map<String, String>?): Boolean {
            val action = data?.get(KEY_ACTION)
            return SUPPORTED_CHAT_ACTIONS.contains(action)
        }
    }
}
