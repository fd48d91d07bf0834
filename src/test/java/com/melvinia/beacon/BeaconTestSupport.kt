/*
 * Test helpers shared by the Robolectric tests, so that a test can play the part of the widget
 * page. ScriptRecordingShadow records every page load and script run on the web view. resetBeacon
 * clears the coordinator's static state and the shared web view between tests. The idle helpers
 * drive the paused main looper. The accessors reach the manager's web view and its shadow. A test
 * runs resetBeacon, builds a Beacon, opens the activity, then calls pageLoaded before pageCalls,
 * since each step reads what the one before it set up.
 */
package com.melvinia.beacon

import android.app.Application
import android.view.View
import androidx.core.view.isVisible
import app.sheet.BeaconSheetFragment
import com.melvinia.beacon.model.BeaconScreens
import java.time.Duration
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import app.beacon.session.BeaconCoordinator
import app.beacon.session.BeaconHolder
import com.melvinia.beacon.internal.presentation.webview.BeaconWebView
import com.melvinia.beacon.internal.presentation.webview.WebViewManager
import com.melvinia.beacon.ui.BeaconActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Records every script the web view runs; Robolectric's own shadow keeps only the last. */
@Implements(WebView::class)
class ScriptRecordingShadow : ShadowWebView() {
    /**
     * Kept in the order the scripts ran, so a test can read the newest one with last().
     */
    val scripts = mutableListOf<String>()
    val loads = mutableListOf<String>()

    @Implementation
    public override fun loadUrl(url: String) {
        // Recorded before delegating, so the base shadow still keeps lastLoadedUrl for pageLoaded.
        loads += url
        super.loadUrl(url)
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** BeaconCoordinator and WebViewManager are process singletons that Robolectric keeps across tests. */
fun resetBeacon() {
    val type = BeaconCoordinator::class.java
    // These are static fields, so set(null, null) works with no instance; clearing container means
    // the next build creates a fresh one.
    type.getDeclaredField("container").apply { isAccessible = true }.set(null, null)
    type.getDeclaredField("pushSubscriptionHandler").apply { isAccessible = true }.set(null, null)
    (type.getDeclaredField("pendingCommands").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    BeaconCoordinator.listeners.clear()
    // Releasing the view makes the next webView read create a new one, with a fresh shadow and
    // empty recorded lists.
    WebViewManager.releaseWebView()
}

fun initBeacon(beaconId: String = "beacon-1"): Beacon =
    Beacon.Builder().withBeaconId(beaconId).withContext(app).build()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [done], for work that other threads hand back to it. */
fun idleUntil(done: () -> Boolean) {
    // There are 500 rounds with a 10 ms sleep, about five seconds in all. The looper is drained
    // before each check, so work posted back from other threads is counted.
    repeat(500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Starts BeaconActivity the way a host does, through BeaconActivity.open. */
fun openBeacon(
    screen: BeaconScreens = BeaconScreens.DEFAULT,
    args: ArrayList<String> = arrayListOf(),
    signature: String? = null
): ActivityController<BeaconActivity> {
    BeaconActivity.open(app, screen, args, signature)
    // open only asks the application to start the activity; Robolectric records that intent, and
    // the helper builds the real activity from it and runs its lifecycle.
    val intent = shadowOf(app).nextStartedActivity
    return Robolectric.buildActivity(BeaconActivity::class.java, intent).setup().also { idle() }
}

/**
 * Gives null when no fragment has that tag or it is another type.
 */
fun sheetOf(activity: BeaconActivity): BeaconSheetFragment? =
    activity.supportFragmentManager.findFragmentByTag("BeaconBottomSheetDialogFragment") as? BeaconSheetFragment

fun BeaconSheetFragment.isShowing(viewId: Int) = requireView().findViewById<View>(viewId).isVisible

val deviceId: String get() = BeaconHolder.getDelegate().deviceId

/**
 * Each read gives the manager's current view, and creates one if it was released.
 */
val webView: BeaconWebView get() = WebViewManager.getOrCreateWebView(app)

val webShadow: ScriptRecordingShadow get() = Shadow.extract(webView)

val scripts: List<String> get() = webShadow.scripts

/** The widget page finishes loading. */
fun pageLoaded() {
    // Robolectric loads no real page, so the client's onPageFinished is called by hand with the
    // last loaded URL.
    webShadow.webViewClient.onPageFinished(webView, webShadow.lastLoadedUrl)
    idle()
}

/** The page calls a method of its `Android` JavaScript interface. */
fun pageCalls(method: String, vararg args: Any) {
    val page = webShadow.getJavascriptInterface("Android")
    // The method is matched by name only, so the first overload wins, and args must fit its
    // parameter types.
    page.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(page, *args)
    idle()
}
