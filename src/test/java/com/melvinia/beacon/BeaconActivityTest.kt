/*
 * Runs BeaconActivity under Robolectric, with ScriptRecordingShadow recording the web view's loads
 * and scripts, so each test checks the exact JavaScript the widget would receive and which view
 * the sheet shows. Each test starts from resetBeacon, opens the activity and then stands in for
 * the page: a finished load, a call on the Android interface, or, through pageFails, a main-frame
 * HTTP 503 given to the web view's client. idle and idleFor advance the main looper so posted
 * callbacks and retry delays run.
 */
package com.melvinia.beacon

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.activity.ComponentDialog
import com.melvinia.beacon.internal.presentation.filepicker.BeaconFilePickerActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconEventLifecycleHandler
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Opening the Beacon and its sheet, as a host app does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingShadow::class])
class BeaconActivityTest {
    @Before
    fun setUp() = resetBeacon()

    @Test
    fun opensOnAScreenWithItsArgsAndShowsTheSheetLoading() {
        initBeacon()
        val activity = openBeacon(BeaconScreens.ARTICLE_SCREEN, arrayListOf("article-7")).get()
        assertTrue(webShadow.lastLoadedUrl.startsWith("https://"))
        // Nothing is evaluated before the load finishes, because the commands wait in the queue.
        assertTrue("commands wait for the page", scripts.isEmpty())
        pageLoaded()

        // initBeacon, with the beacon id and this device's id, must be the first script of all.
        assertEquals("initBeacon('beacon-1', '$deviceId');", scripts.first())
        assertTrue("Beacon('article', 'article-7');" in scripts)
        val sheet = sheetOf(activity)!!
        assertTrue(sheet.dialog!!.isShowing)
        // The loading view stays up because onReady has not arrived yet.
        assertTrue(sheet.isShowing(R.id.loading_view))
    }

    @Test
    fun secureModeSendsTheSignatureWithTheUser() {
        initBeacon()
        Beacon.identify("ann@example.com")
        openBeacon(BeaconScreens.CHAT, signature = "sig-1")
        pageLoaded()

        assertTrue("Beacon('identify', {'email':'ann@example.com', 'signature':'sig-1'});" in scripts)
        assertTrue("Beacon('navigate', '/ask/chat/');" in scripts)
    }

    @Test
    fun refusesScreensItCannotOpen() {
        // Only the provider has run, not the Builder, so even the default screen is refused.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        assertThrows(SDKInitException::class.java) { openBeacon() }
        initBeacon()
        // After init, the article screen is refused without an article argument, and a signature
        // is refused without an identified user; a blank signature is refused even with one.
        assertThrows(SDKInitException::class.java) { openBeacon(BeaconScreens.ARTICLE_SCREEN) }
        assertThrows(SDKInitException::class.java) { openBeacon(signature = "sig-1") }
        Beacon.identify("ann@example.com")
        assertThrows(SDKInitException::class.java) { openBeacon(signature = " ") }
    }

    @Test
    fun readyWidgetHidesLoadingAndOpens() {
        initBeacon()
        val sheet = sheetOf(openBeacon().get())!!
        pageLoaded()
        pageCalls("onReady")

        assertFalse(sheet.isShowing(R.id.loading_view))
        // Once the widget is ready, the last command opens it.
        assertEquals("Beacon('open');", scripts.last())
    }

    @Test
    fun loadErrorsRetryWithBackoffThenShowTheErrorView() {
        initBeacon()
        val activity = openBeacon().get()
        val sheet = sheetOf(activity)!!
        // The retry delays double: 1 s, 2 s, then 4 s. Each round checks that no reload happens
        // one millisecond early and that exactly one happens when the delay is up.
        for (delay in listOf(1_000L, 2_000L, 4_000L)) {
            val loads = webShadow.loads.size
            pageFails()
            idleFor(delay - 1)
            assertEquals(loads, webShadow.loads.size)
            idleFor(1)
            assertEquals(loads + 1, webShadow.loads.size)
        }
        // A fourth failure gets no retry and leaves the error view showing.
        pageFails()
        // Because loadFailed is set, a finish after the failure runs none of the queued commands.
        pageLoaded()
        assertTrue("a failed page runs no commands", scripts.isEmpty())
        assertTrue(sheet.isShowing(R.id.network_error_view))
        assertFalse(sheet.isShowing(R.id.loading_view))

        val loads = webShadow.loads.size
        // Retry reloads the page once and brings the loading view back.
        sheet.requireView().findViewById<View>(R.id.retryButton).performClick()
        assertEquals(loads + 1, webShadow.loads.size)
        assertTrue(sheet.isShowing(R.id.loading_view))
        assertFalse(sheet.isShowing(R.id.network_error_view))

        sheet.requireView().findViewById<View>(R.id.closeButton).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backNavigatesInTheWidgetOrClosesWhileLoading() {
        initBeacon()
        val loading = openBeacon().get()
        (sheetOf(loading)!!.dialog as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(loading.isFinishing)

        val activity = openBeacon().get()
        pageLoaded()
        pageCalls("onReady")
        (sheetOf(activity)!!.dialog as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        assertEquals("navigateBack();", scripts.last())
        assertFalse(activity.isFinishing)

        // The page answers that it is at its root, so the sheet sends close; the onClosed event
        // then finishes the activity and removes the sheet.
        pageCalls("onBackNavigation", true)
        assertEquals("Beacon('close');", scripts.last())
        pageCalls("onClosed")
        assertTrue(activity.isFinishing)
        assertEquals(null, sheetOf(activity))
    }

    @Test
    fun hostStringsBecomeConfigLabels() {
        initBeacon()
        openBeacon()
        pageLoaded()

        // The searchLabel comes from a host string resource and is sent inside the config
        // command's labels.
        assertTrue(scripts.any { it.startsWith("Beacon('config',") && "'labels':{'searchLabel':'Search the help center'}" in it })
    }

    @Test
    fun lifecycleHandlerTellsOpenedForTheFirstAndClosedAfterTheLastBeaconScreen() {
        val events = mutableListOf<String>()
        // Opened is reported for the first Beacon screen only. Closing the picker while the Beacon
        // activity lives reports nothing, and closed comes only after the last one goes.
        app.registerActivityLifecycleCallbacks(BeaconEventLifecycleHandler({ events += "opened" }, { events += "closed" }))
        initBeacon()
        val beacon = openBeacon()
        val picker = Robolectric.buildActivity(BeaconFilePickerActivity::class.java, pickerIntent()).create()
        assertEquals(listOf("opened"), events)

        picker.destroy()
        assertEquals(listOf("opened"), events)
        beacon.destroy()
        assertEquals(listOf("opened", "closed"), events)
    }

    private fun pickerIntent() = android.content.Intent(app, BeaconFilePickerActivity::class.java)
        .putExtra("com.melvinia.beacon.ui_EXTRA_REQUEST_ID", "request-1")

    private fun pageFails() {
        // Marked as the main frame, so the web view treats it as a failed page load.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(webShadow.lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)
        webShadow.webViewClient.onReceivedHttpError(webView, request, response)
        // Runs the posted listener calls and schedules the retry.
        idle()
    }
}
