/*
 * Turns webview session events into push work run on a background coroutine scope. A chat-started
 * event stores the active chat id, fills in a missing user from the event's email and name, then
 * registers the push token through the delegate if needed. An email-sent event does the same user
 * fill-in and then subscribes to the conversation. onClosed cancels the scope and onOpened builds
 * a new one, so events that arrive after a close launch nothing until the next open. Failures in
 * the launched work are logged rather than passed back to the caller.
 */
package app.push

import app.beacon.session.WebViewEventAdapter
import app.prefs.BeaconState
import app.session.BeaconController
import app.text.util.Logger
import com.melvinia.beacon.internal.domain.model.BeaconChatStartedEvent
import com.melvinia.beacon.internal.domain.model.BeaconEmailSentEvent
import com.melvinia.beacon.internal.domain.model.BeaconUser
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class PushSubscriptionHandler(
    private val pushDelegate: RemoteSource,
    private val prefs: BeaconState,
    private val controller: BeaconController,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : WebViewEventAdapter() {

    companion object {
        private const val TAG = "PushSubscriptionHandler"
    }

    private val exceptionHandler: CoroutineExceptionHandler = ExceptionHandler()

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and exceptionHandler logs
     * anything a job leaves uncaught; this is a var because onOpened replaces it.
     */
    private var scope = CoroutineScope(ioContext + SupervisorJob() + exceptionHandler)

    private class ExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.error(TAG, exception, "Error in push subscription handler: ${exception.message}")
        }
    }

    override fun onOpened() {
        // A cancelled scope stays inactive and cannot launch again, so it is rebuilt; a
        // still-active scope is kept so its running jobs stay attached.
        if (scope.isActive) return
        scope = CoroutineScope(ioContext + SupervisorJob() + exceptionHandler)
    }

    override fun onClosed() {
        scope.cancel()
    }

    override fun onEmailSent(eventJson: String) {
        // A null parse result drops the event before any user or subscription work.
        val sentEvent = BeaconEmailSentEvent.fromJson(eventJson) ?: run {
            Logger.warn(TAG, "Failed to parse email-sent event data")
            return
        }
        val conversationId = sentEvent.conversationId.toString()
        Logger.info(TAG, "Email sent successfully")

        val existingEmail = controller.user?.email
        // The event's email is used only when the controller has no usable email yet and the event
        // carries one, so an existing identity is never overwritten.
        if (existingEmail.isNullOrBlank() && sentEvent.email.isNotBlank()) {
            Logger.info(TAG, "Using email from email-sent event as identity backstop")
            // Failure to set the user is logged and swallowed, so the subscription below is still
            // launched.
            try {
                controller.user = BeaconUser(
                    email = sentEvent.email,
                    name = sentEvent.name.takeIf { it.isNotBlank() }
                )
            } catch (e: Exception) {
                Logger.error(TAG, e, "Failed to identify user from email-sent event")
            }
        }

        // subscribeToConversation logs and rethrows, so the error is caught here instead of reaching
        // exceptionHandler, and it ends up logged twice.
        scope.launch {
            try {
                pushDelegate.subscribeToConversation(conversationId)
                Logger.info(TAG, "Successfully subscribed to push notifications")
            } catch (e: Exception) {
                Logger.error(TAG, e, "Failed to subscribe to push notifications")
            }
        }
    }

    override fun onChatStarted(eventJson: String) {
        val event = BeaconChatStartedEvent.fromJson(eventJson) ?: run {
            Logger.warn(TAG, "Failed to parse chat-started event data")
            return
        }
        val chatId = event.chatId
        Logger.info(TAG, "Chat started")

        // Store the chat id immediately (before API calls)
        prefs.setActiveChatId(chatId)

        // Defensive identify: when no user email is set yet, use the email carried by the
        // chat-started event as a backstop so the push token registration following this
        // event can resolve a customer.
        val existingEmail = controller.user?.email
        if (existingEmail.isNullOrBlank() && event.email.isNotBlank()) {
            Logger.info(TAG, "Using email from chat-started event as identity backstop")
            try {
                controller.user = BeaconUser(
                    email = event.email,
                    name = event.name.takeIf { it.isNotBlank() }
                )
            } catch (e: Exception) {
                Logger.error(TAG, e, "Failed to identify user from chat-started event")
            }
        }

        // Register push token
        scope.launch {
            try {
                // This returns false when the email or token is missing or the token is already
                // registered, so the job ends without calling the API.
                if (!pushDelegate.shouldRegisterPushToken()) {
                    return@launch
                }

                pushDelegate.registerPushToken()

            } catch (e: Exception) {
                Logger.error(TAG, e, "Failed to register push token")
            }
        }
    }
}
