/*
 * Tests push handling by building the messaging service directly, feeding it RemoteMessages and
 * checking the shadow NotificationManager. Each notification's id is the hashCode of its
 * conversation or chat id. The HTTP tests point the push API at a local MockWebServer through a
 * system property set before the Beacon is built. Responses are queued in the order the SDK will
 * ask, and requests are read back in that same order. The JavaScript interface calls come from the
 * support helpers, after openBeacon and pageLoaded.
 */
package com.melvinia.beacon

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import app.beacon.session.BeaconCoordinator
import beacon.push.PushApiServiceFactory
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.internal.presentation.push.fcm.BeaconFirebaseMessagingService
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Push token, push notifications, and the push subscription over HTTP (against a local server). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingShadow::class])
class PushTest {
    private val server = MockWebServer()
    /**
     * Read again on every use, so it always reflects the current test's service.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        resetBeacon()
        // The server must start first, since its URL carries the port it bound.
        server.start()
        System.setProperty(PushApiServiceFactory.BASE_URL_PROPERTY, server.url("/v1/").toString())
        // Logs are enabled because the registration test waits for an error log under the client's
        // tag.
        Beacon.Builder().withBeaconId("beacon-1").withLogsEnabled(true).withContext(app).build()
    }

    @After
    fun tearDown() {
        // Cleared so later test classes do not reach a shut-down server.
        System.clearProperty(PushApiServiceFactory.BASE_URL_PROPERTY)
        server.shutdown()
    }

    private fun service() = Robolectric.buildService(BeaconFirebaseMessagingService::class.java).create().get()

    /**
     * Only a data payload is set, which is all the service reads.
     */
    private fun push(vararg data: Pair<String, String>) = RemoteMessage.Builder("sender").setData(mapOf(*data)).build()

    private fun chatPush(chatId: String) =
        push("twi_action" to "BEACON_CHAT_AGENT_REPLY", "chatId" to chatId, "eventId" to "e-1", "twi_body" to "Hello")

    /**
     * Unwraps the PendingIntent's saved intent and pairs the target class with the screen and args
     * extras, so one assertEquals checks all three.
     */
    private fun screenOf(notification: Notification) =
        shadowOf(notification.contentIntent).savedIntent.let {
            @Suppress("DEPRECATION")
            it.component!!.className to (it.getSerializableExtra("com.melvinia.beacon.uiBeaconScreenKey") to
                it.getStringArrayListExtra("com.melvinia.beacon.uiBeaconScreenArgsKey"))
        }

    @Test
    fun changedTokenResetsTheRegisteredFlagAndAnEmptyOneIsRefused() {
        val prefs = BeaconCoordinator.container().userPrefs
        service().onNewToken("token-1")
        assertEquals("token-1", prefs.pushToken)
        // Set by hand, so the next calls show whether they clear it.
        prefs.isPushTokenRegistered = true

        Beacon.setFirebaseCloudMessagingToken(app, "token-1")
        assertTrue(prefs.isPushTokenRegistered)
        Beacon.setFirebaseCloudMessagingToken(app, "token-2")
        assertFalse(prefs.isPushTokenRegistered)
        assertEquals("token-2", prefs.pushToken)
        assertThrows(SDKInitException::class.java) { Beacon.setFirebaseCloudMessagingToken(app, "") }
    }

    @Test
    fun beaconPushesPostNotificationsThatOpenTheBeaconOnTheirScreen() {
        val service = service()
        service.onMessageReceived(
            push("twi_action" to "BEACON_THREAD_REPLY", "conversationId" to "42", "twi_title" to "Ann", "twi_body" to "<b>Hi</b> there")
        )
        service.onMessageReceived(chatPush("chat-1"))

        // The id is "42".hashCode(), that is 52 * 31 + 50 = 1662.
        val reply = notifications.getNotification("42".hashCode())
        // The body's markup is stripped, so "<b>Hi</b> there" is shown as "Hi there".
        assertEquals("Hi there", reply.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(BeaconActivity::class.java.name to (BeaconScreens.PREVIOUS_MESSAGES to arrayListOf("42")), screenOf(reply))
        val chat = notifications.getNotification("chat-1".hashCode())
        // A chat push opens CHAT with no args extra at all, unlike a reply, which passes its
        // conversation id.
        assertEquals(BeaconActivity::class.java.name to (BeaconScreens.CHAT to null), screenOf(chat))
    }

    @Test
    fun otherAndBrokenPushesPostNothing() {
        val service = service()
        // The three pushes are one with no action, a reply with no body, and a chat-ended push
        // with a blank body.
        service.onMessageReceived(push("title" to "Sale"))
        service.onMessageReceived(push("twi_action" to "BEACON_THREAD_REPLY", "conversationId" to "42"))
        service.onMessageReceived(push("twi_action" to "BEACON_CHAT_ENDED", "chatId" to "chat-1", "twi_body" to " "))

        assertEquals(0, notifications.size())
    }

    @Test
    fun pushForTheActiveChatIsHiddenWhileTheBeaconIsOnScreen() {
        val beacon = openBeacon()
        pageLoaded()
        // Marks chat-1 as the active chat while the activity is resumed.
        pageCalls("onChatStarted", """{"chatId":"chat-1","name":"Ann","email":"ann@example.com","subject":"Help"}""")
        val service = service()

        service.onMessageReceived(chatPush("chat-1"))
        assertNull(notifications.getNotification("chat-1".hashCode()))
        service.onMessageReceived(chatPush("chat-2"))
        assertEquals(1, notifications.size())

        // After the pause the same chat's push is posted, bringing the count to two.
        beacon.pause()
        service.onMessageReceived(chatPush("chat-1"))
        assertEquals(2, notifications.size())
    }

    private fun identifiedWithToken() {
        Beacon.identify("ann@example.com", "Ann")
        // The user is identified and the token set before the page can report an email or chat.
        Beacon.setFirebaseCloudMessagingToken(app, "token-1")
        openBeacon()
        pageLoaded()
    }

    /**
     * Waits up to three seconds; a null then fails at the caller's !!.
     */
    private fun request(): RecordedRequest? = server.takeRequest(3, TimeUnit.SECONDS)

    @Test
    fun emailSentIdentifiesTheCustomerRegistersTheTokenAndSubscribes() {
        // Consumed in order: identify reads the CREATED body, and register and subscribe get empty
        // 200 replies.
        server.enqueue(MockResponse().setBody("""{"status":"CREATED"}"""))
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        identifiedWithToken()
        pageCalls("onEmailSent", """{"conversationId":42,"email":"ann@example.com","name":"Ann"}""")

        val identify = request()!!
        assertEquals("PUT /v1/beacon-1/customers", "${identify.method} ${identify.path}")
        // The header joins the identified email and this device's id.
        assertEquals("Beacon Email=ann@example.com,DeviceId=$deviceId", identify.getHeader("Authorization"))
        assertEquals("""{"name":"Ann","attributes":{}}""", identify.body.readUtf8())
        val register = request()!!
        assertEquals("/v1/beacon-1/mobile-apps/com.example.host/push-tokens/$deviceId", register.path)
        assertEquals(deviceId, register.getHeader("Beacon-Device-ID"))
        assertEquals("""{"token":"token-1","platform":"android"}""", register.body.readUtf8())
        val subscribe = request()!!
        assertEquals("/v1/beacon-1/conversations/42/mobile-subscriber", subscribe.path)
        assertEquals("""{"deviceId":"$deviceId"}""", subscribe.body.readUtf8())
    }

    @Test
    fun registrationStopsForAnUnknownCustomerAndAfterAnHttpError() {
        server.enqueue(MockResponse().setBody("""{"status":"NOT_CREATED"}"""))
        // The first onEmailSent gets NOT_CREATED and stops after identify; the second gets 500 and
        // also stops.
        server.enqueue(MockResponse().setResponseCode(500))
        identifiedWithToken()
        val sent = """{"conversationId":42,"email":"ann@example.com","name":"Ann"}"""

        pageCalls("onEmailSent", sent)
        assertEquals("/v1/beacon-1/customers", request()!!.path)
        pageCalls("onEmailSent", sent)
        assertEquals("/v1/beacon-1/customers", request()!!.path)
        // No third request within half a second shows that neither attempt went on to register.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
        // Waits on the looper until the HTTP error has been logged.
        idleUntil { ShadowLog.getLogsForTag("BeaconApiClient").any { it.type == Log.ERROR } }
    }

    @Test
    fun chatStartedStoresTheActiveChatAndRegistersTheTokenOnce() {
        // UPDATED leads to registration just as CREATED does.
        server.enqueue(MockResponse().setBody("""{"status":"UPDATED"}"""))
        server.enqueue(MockResponse())
        identifiedWithToken()
        val started = """{"chatId":"chat-1","name":"Ann","email":"ann@example.com","subject":"Help"}"""

        pageCalls("onChatStarted", started)
        assertEquals("chat-1", BeaconCoordinator.container().beaconState.activeChatId)
        assertEquals("/v1/beacon-1/customers", request()!!.path)
        assertTrue(request()!!.path!!.endsWith("/push-tokens/$deviceId"))
        // Waits until the registered flag is stored, so the second start sees it. That start then
        // sends nothing, not even identify.
        idleUntil { BeaconCoordinator.container().userPrefs.isPushTokenRegistered }
        pageCalls("onChatStarted", started)
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }
}
