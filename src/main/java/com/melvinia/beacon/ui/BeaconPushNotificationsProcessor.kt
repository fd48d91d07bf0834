/*
 * Turns a push data map into a system notification. process uses BeaconNotification to tell a
 * conversation reply from a chat message, parses the data into the matching model, and passes an
 * id, title, body and target intent to show. show makes sure the channel exists, wraps the intent
 * and posts the notification. Any exception while parsing or posting is caught and logged, so a
 * malformed push shows nothing and does not reach the caller.
 */
package com.melvinia.beacon.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.prefs.BeaconState
import app.text.util.Logger
import app.text.util.htmlToText
import beacon.intent.BeaconIntents
import com.melvinia.beacon.internal.domain.model.BeaconChatNotification
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.domain.model.BeaconNotification

/**
 * Shows a notification for a Beacon push; its tap opens BeaconActivity on the push's screen.
 *
 * With [state], a push for the active chat is not shown while the Beacon is on screen.
 */
internal class BeaconPushNotificationsProcessor(private val state: BeaconState? = null) {

    fun process(context: Context, data: Map<String, String>) {
        try {
            if (BeaconNotification.isConversation(data)) {
                val notification = BeaconConversationReplyNotification.from(data)
                show(
                    context, notification.conversationId, notification.title, notification.body,
                    BeaconIntents.conversationIntent(context, notification.conversationId)
                )
            } else {
                val notification = BeaconChatNotification.from(data)
                // Only chat pushes can be held back; conversation replies are shown whatever the
                // state.
                if (isActiveChatOnScreen(notification.chatId)) {
                    Logger.debug(TAG, "Push for the chat on screen not shown")
                    return
                }
                show(context, notification.chatId, notification.title, notification.body, BeaconIntents.chatIntent(context))
            }
        } catch (e: Exception) {
            Logger.error(TAG, e, "Invalid Beacon push notification")
        }
    }

    /**
     * False when there is no state, so a processor built without one shows every chat push.
     */
    private fun isActiveChatOnScreen(chatId: String): Boolean =
        state != null && state.isBeaconVisible && state.activeChatId == chatId

    private fun show(context: Context, id: String, title: String?, body: String, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on; creating a channel that already exists changes
        // nothing, so doing it on each push is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // The request code and the notification id both come from id.hashCode(), so a new push for
        // the same conversation or chat replaces the earlier notification, and FLAG_UPDATE_CURRENT
        // replaces its intent's extras, instead of stacking a second one.
        val contentIntent = PendingIntent.getActivity(
            context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The body is converted from HTML to plain text before it is shown.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.hs_beacon_ic_notification)
            .setContentTitle(title)
            .setContentText(body.htmlToText())
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(id.hashCode(), notification)
    }

    companion object {
        private const val TAG = "BeaconPushProcessor"
        private const val CHANNEL_ID = "hs_beacon_notifications"
        private const val CHANNEL_NAME = "Beacon"

        fun isBeaconNotification(data: Map<String, String>?): Boolean = BeaconNotification.isBeaconNotification(data)
    }
}
