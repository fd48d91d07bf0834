/*
 * Exercises the static Beacon API as a host app uses it. setUp leaves the SDK as a freshly started
 * app has it: provider run, Builder not yet called. Each test calls API methods, then
 * openedScripts opens the Beacon, finishes the page load and returns every script run. The tests
 * therefore judge stored state by the exact JavaScript the widget receives, plus a few reads
 * through BeaconHolder and the Beacon getters.
 */
package com.melvinia.beacon

import android.net.Uri
import android.webkit.CookieManager
import app.beacon.session.BeaconHolder
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.ContactFormConfig
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

/** The static Beacon API, checked by what reaches the web view when the Beacon opens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingShadow::class])
class BeaconApiTest {
    @Before
    fun setUp() {
        resetBeacon()
        // What a host app has at start: the auto-init provider ran, Beacon.Builder not yet.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
    }

    private fun openedScripts(): List<String> {
        // Must come after all API calls, because the commands are built when the Beacon opens.
        openBeacon()
        pageLoaded()
        return scripts
    }

    private fun storedUser() = BeaconHolder.getDelegate().user

    @Test
    fun builderInitializesTheSdkAndRefusesABlankId() {
        // A blank id fails the build.
        assertThrows(SDKInitException::class.java) { Beacon.Builder().withBeaconId(" ").withContext(app).build() }
        Beacon.Builder().withBeaconId("beacon-1").withLogsEnabled(true).withContext(app).build()

        assertEquals("beacon-1", Beacon.beaconId())
        assertTrue(Beacon.isEnabled())
        assertTrue(Beacon.logsEnabled())
        assertEquals("7.0.2", Beacon.version())
        val firstDevice = deviceId
        assertEquals("initBeacon('beacon-1', '$firstDevice');", openedScripts().first())

        // Initialising again with another beacon id gives a new device id.
        initBeacon("beacon-2")
        assertNotEquals(firstDevice, deviceId)
    }

    @Test
    fun identifySendsTheSanitizedUserAndMergesTheSameEmail() {
        // identify is refused until the Builder has run.
        assertThrows(SDKInitException::class.java) { Beacon.identify("ann@example.com") }
        initBeacon()
        // A 100-character name is cut to 80, and a blank job title and a null value are left out.
        Beacon.identify("ann@example.com", "A".repeat(100), "Acme", " ", null)
        // An invalid email is ignored entirely, so this name never reaches the page.
        Beacon.identify("not-an-email", "Bob")
        // The same email merges: the job title is added, while the earlier name and company stay.
        Beacon.identify("ann@example.com", null, null, "CTO", null)

        assertEquals("ann@example.com", Beacon.email())
        val identify = openedScripts().filter { it.startsWith("Beacon('identify'") }
        // All of this yields one identify command with the merged user.
        assertEquals(
            listOf("Beacon('identify', {'email':'ann@example.com', 'name':'${"A".repeat(80)}', 'company':'Acme', 'jobTitle':'CTO'});"),
            identify
        )
    }

    @Test
    fun customerAttributesChangeTheStoredUserUpToThirty() {
        initBeacon()
        // Attributes need an identified user; before identify the call throws.
        assertThrows(SDKInitException::class.java) { Beacon.addAttributeWithKey("plan", "pro") }
        Beacon.identify("ann@example.com")
        for (i in 1..30) assertTrue(Beacon.addAttributeWithKey("key$i", "value$i"))

        // The limit is 30: the 31st is refused with false.
        assertFalse(Beacon.addAttributeWithKey("key31", "value31"))
        // Removing a key that is present returns true; removing it again returns false, leaving
        // 29.
        assertTrue(Beacon.removeAttribute("key1"))
        assertFalse(Beacon.removeAttribute("key1"))
        assertEquals(29, storedUser()!!.customerProperties.size)
        Beacon.clearAttributes()
        assertEquals(emptyMap<String, String>(), storedUser()!!.customerProperties)
    }

    @Test
    fun sessionAttributesAreSanitizedStoredAndSent() {
        initBeacon()
        // Twenty-one attributes are refused as a whole; none are stored.
        assertFalse(Beacon.setSessionAttributes((1..21).associate { "key$it" to "value" }))
        // Still accepted: the empty key is dropped and the 10,050-character value is cut to
        // 10,000.
        assertTrue(Beacon.setSessionAttributes(mapOf("plan" to "pro", "" to "dropped", "note" to "x".repeat(10_050))))

        val stored = mapOf("plan" to "pro", "note" to "x".repeat(10_000))
        assertEquals(stored, Beacon.getSessionAttributes())
        assertTrue("Beacon('session-data', {'plan':'pro', 'note':'${stored["note"]}'});" in openedScripts())
    }

    @Test
    fun preFilledFormIsSentWithUpToThreeAttachmentsAsFiles() {
        initBeacon()
        // Four attachments: three five-byte files and one of 11 MiB.
        val files = listOf("a1.txt", "big.bin", "a3.txt", "a4.txt").map { Uri.parse("content://host.files/$it") }
        files.forEach { uri ->
            val bytes = if ("big" in uri.toString()) ByteArray(11 * 1024 * 1024) else "hello".toByteArray()
            // PipeStream reports nothing available, so a file's size must be found by reading it,
            // not from available().
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { PipeStream(bytes) }
        }
        Beacon.addPreFilledForm(PreFilledForm("Ann", "Help", "It broke", mapOf(7 to "gold"), files.map { it.toString() }, "ann@example.com"))

        val beacon = openBeacon()
        pageLoaded()
        val prefill = scripts.single { it.startsWith("Beacon('prefill'") }
        assertTrue("var formData={'name':'Ann', 'email':'ann@example.com', 'subject':'Help', 'text':'It broke', 'fields':[{'id':7, 'value':'gold'}]};" in prefill)
        // Captures each file's name and the first 20 characters of its Base64 data.
        val created = Regex("beaconCreateFileFromBase64\\('([^']*)','([^']+)'").findAll(prefill).map { it.groupValues[2] to it.groupValues[1].take(20) }.toList()
        // Only the first three attachments are taken (a1, big, a3), and big is then dropped as too
        // large, so a4 never arrives even though only two files remain.
        assertEquals(listOf("a1.txt" to "aGVsbG8=", "a3.txt" to "aGVsbG8="), created)

        // The first activity is destroyed so the next open starts a fresh session.
        beacon.pause().stop().destroy()
        // The reset command is sent when the Beacon next opens.
        Beacon.contactFormReset()
        assertTrue("Beacon('reset');" in openedScripts())
    }

    /** [bytes], reporting none available up front, as a pipe does. */
    private class PipeStream(bytes: ByteArray) : ByteArrayInputStream(bytes) {
        override fun available() = 0
    }

    @Test
    fun configOverridesAndSwitchesMakeTheConfigScriptAndTheFlags() {
        initBeacon()
        // By default docs, chat, messaging and previous messages are all on.
        assertTrue(Beacon.docsEnabled() && Beacon.chatEnabled() && Beacon.messagingEnabled() && Beacon.previousMessagesEnabled())
        Beacon.showPrefilledCustomFields(true)
        Beacon.setConfigOverrides(
            BeaconConfigOverrides(
                docsEnabled = false, color = "#1252D3", focusMode = FocusMode.ASK_FIRST,
                contactForm = ContactFormConfig(showName = false), enablePreviousMessages = false
            )
        )
        Beacon.setOverrideChatEnabled(false)
        Beacon.setOverrideMessagingEnabled(true)

        // Chat is off because the override wins, messaging is on by override, and docs and
        // previous messages are off because of the config overrides.
        assertEquals(listOf(false, false, true, false), listOf(Beacon.docsEnabled(), Beacon.chatEnabled(), Beacon.messagingEnabled(), Beacon.previousMessagesEnabled()))
        val config = openedScripts().single { it.startsWith("Beacon('config'") }
        // enablePreviousMessages false also adds disableMessages true; contact form fields not set
        // keep their defaults, and customFieldsEnabled follows showPrefilledCustomFields.
        assertEquals(
            "Beacon('config', {'docsEnabled':false, 'messagingEnabled':true, 'disableMessages':true, 'color':'#1252D3', " +
                "'mode':'askFirst', 'enablePreviousMessages':false, 'showPrefilledCustomFields':true, 'messaging':{'chatEnabled':false, " +
                "'contactForm':{'customFieldsEnabled':true, 'showName':false, 'showSubject':true, 'allowAttachments':true}}, " +
                "'labels':{'searchLabel':'Search the help center'}, 'hideFABOnMobile':true, 'hideFABLabelOnMobile':true});",
            config
        )
    }

    @Test
    fun suggestedArticlesAndLinksAreSentAndResetClearsThem() {
        initBeacon()
        @Suppress("DEPRECATION")
        Beacon.setOverrideSuggestedArticles(listOf("a-0"))
        Beacon.setOverrideSuggestedArticlesOrLinks(
            listOf(SuggestedArticle.SuggestedArticleWithId("a-1"), SuggestedArticle.SuggestedArticleWithUrl("Guide", "https://help/guide"))
        )
        val first = openBeacon()
        pageLoaded()
        // The id-only list and the mixed list each become their own suggest command; a link is
        // sent as an object with url and text.
        assertTrue("Beacon('suggest', ['a-0']);" in scripts)
        assertTrue("Beacon('suggest', ['a-1', {'url':'https://help/guide', 'text':'Guide'}]);" in scripts)
        first.pause().stop().destroy()

        Beacon.resetSuggestedArticlesOverrides()
        initBeacon()
        assertEquals(2, openedScripts().count { it.startsWith("Beacon('suggest'") })
    }

    @Test
    fun logoutSendsLogoutAndForgetsTheUser() {
        initBeacon()
        Beacon.identify("ann@example.com")
        Beacon.logout(true)

        assertFalse(Beacon.userHasEmail())
        // logout(true) ends the active chat and keeps the device id.
        assertTrue("Beacon('logout', {'endActiveChat':true, 'persistDeviceId':true});" in openedScripts())
    }

    @Test
    fun clearDropsTheStoredSessionTheQueueAndTheWebData() {
        initBeacon()
        Beacon.identify("ann@example.com")
        Beacon.setSessionAttributes(mapOf("plan" to "pro"))
        CookieManager.getInstance().setCookie("https://widget", "session=1")
        // clear turns the SDK off and drops the user, the session attributes and the web cookies.
        Beacon.clear()

        assertFalse(Beacon.isEnabled())
        assertFalse(Beacon.userHasEmail())
        assertEquals(emptyMap<String, String>(), Beacon.getSessionAttributes())
        assertNull(CookieManager.getInstance().getCookie("https://widget"))
        initBeacon()
        // After initialising again, neither the old user nor the old session data is sent.
        assertTrue(openedScripts().none { "identify" in it || "session-data" in it })
    }
}
