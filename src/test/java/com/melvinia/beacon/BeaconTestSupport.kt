package com.melvinia.beacon

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import app.beacon.session.BeaconCoordinator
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
    val scripts = mutableListOf<String>()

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
    type.getDeclaredField("coordinator").apply { isAccessible = true }.set(null, null)
    type.getDeclaredField("webViewBridge").apply { isAccessible = true }.set(null, null)
    (type.getDeclaredField("pendingCommands").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    BeaconCoordinator.listeners.clear()
    WebViewManager.releaseWebView()
}

fun initBeacon(beaconId: String = "beacon-1"): Beacon =
    Beacon.Builder().withBeaconId(beaconId).withContext(app).build()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun openBeacon(intent: Intent = Intent(app, BeaconActivity::class.java)): ActivityController<BeaconActivity> =
    Robolectric.buildActivity(BeaconActivity::class.java, intent).setup().also { idle() }

val webView: BeaconWebView get() = WebViewManager.getOrCreateWebView(app)

val webShadow: ScriptRecordingShadow get() = Shadow.extract(webView)

val scripts: List<String> get() = webShadow.scripts

/** The widget page finishes loading. */
fun pageLoaded() {
    webShadow.webViewClient.onPageFinished(webView, webShadow.lastLoadedUrl)
    idle()
}

/** The page calls a method of its `Android` JavaScript interface. */
fun pageCalls(method: String, vararg args: Any) {
    val page = webShadow.getJavascriptInterface("Android")
    page.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(page, *args)
    idle()
}
