/*
 * Carries commands from Kotlin to the widget page and events back. send turns a command into
 * script text and either runs it or adds it to pendingScripts, and the WebViewClient flushes that
 * queue once a load finishes cleanly. A main-frame load or HTTP error sets loadFailed and goes to
 * every ChatListener. loadPage clears pageLoaded, so the queue fills again until the next clean
 * finish.
 */
package com.melvinia.beacon.internal.presentation.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.beacon.session.ChatListener
import app.device.UserAgentBuilder
import app.push.PushSubscriptionHandler
import app.text.util.Logger
import beacon.command.BeaconCommand
import download.DownloadHandler
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The web view that shows the Beacon widget page. WebViewManager shares one instance.
 *
 * The page is loaded the first time a command is sent; commands sent before it has loaded wait
 * and run in order once it has. The page reports its events through the `Android` JavaScript
 * interface, which also receives the blob data of DownloadHandler's script.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class BeaconWebView(context: Context) : WebView(context) {

    /**
     * Copy-on-write, so a listener can be added or removed while an event loop is running, and
     * adding the same listener twice still notifies it once.
     */
    private val listeners = CopyOnWriteArraySet<ChatListener>()
    /**
     * Kept in send order and emptied only by a clean onPageFinished.
     */
    private val pendingScripts = mutableListOf<String>()
    private var pageLoaded = false
    /**
     * Covers only the current load, because onPageStarted clears it.
     */
    private var loadFailed = false
    /**
     * Set by the page's onReady and cleared by reset; loadPage leaves it unchanged.
     */
    private var ready = false

    /** True once a load of the widget page was started. */
    var hasAttemptedLoad = false
        private set

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // listOfNotNull drops whichever part is null, so no "null" text or stray space is joined
        // in.
        settings.userAgentString = listOfNotNull(settings.userAgentString, UserAgentBuilder.buildUserAgent(context))
            .joinToString(" ")
        addJavascriptInterface(PageInterface(), "Android")
        setDownloadListener { url, _, _, _, _ -> DownloadHandler.startDownload(context.applicationContext, this, url) }
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // A new load starts clean, so an error from an earlier load cannot block this
                // load's flush.
                loadFailed = false
                listeners.forEach { it.onPageStarted() }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // WebView also reports a finish after a failed load and can report one more than
                // once, so these flags make the queue run at most once per load, and never after
                // an error.
                if (loadFailed || pageLoaded) return
                pageLoaded = true
                // Snapshot, then clear: each queued script runs once, in send order, and
                // pageLoaded is already true, so new sends run at once instead of queuing.
                val scripts = pendingScripts.toList()
                pendingScripts.clear()
                scripts.forEach(::evaluate)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
                // Failures of images, frames and other subresources are ignored; only the page
                // itself counts.
                if (!request.isForMainFrame) return
                loadFailed = true
                listeners.forEach { it.onLoadError(error.description?.toString()) }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, response: WebResourceResponse) {
                if (!request.isForMainFrame) return
                loadFailed = true
                // For example, status 503 reaches listeners as "HTTP 503".
                listeners.forEach { it.onHttpError("HTTP ${response.statusCode}") }
            }
        }
    }

    /** Runs [command] on the page, loading the page first when no load was started yet. */
    internal fun send(command: BeaconCommand) {
        val script = command.toScript(context)
        // Only the first send starts a load; later reloads come from reset.
        if (!hasAttemptedLoad) loadPage()
        // Before the first clean finish the script waits in the queue; after it, the script runs
        // at once.
        if (pageLoaded) evaluate(script) else pendingScripts += script
    }

    /** True once the widget said it is ready, since the last load. */
    fun isReady(): Boolean = ready

    /** Forgets that the widget was ready and loads the page again; unsent commands still wait. */
    fun reset() {
        ready = false
        loadPage()
    }

    fun addChatListener(listener: ChatListener) {
        listeners.add(listener)
    }

    fun removeChatListener(listener: ChatListener) {
        listeners.remove(listener)
    }

    internal fun attachBridge(bridge: PushSubscriptionHandler) = addChatListener(bridge)

    fun bindActivity(activity: Activity) {
        webChromeClient = BeaconChromeClient(activity)
    }

    fun detachActivity() {
        webChromeClient = null
    }

    private fun loadPage() {
        hasAttemptedLoad = true
        // Cleared before loadUrl, so a send made during the reload queues instead of running on
        // the page being replaced.
        pageLoaded = false
        loadUrl(WIDGET_URL)
    }

    private fun evaluate(script: String) {
        Logger.debug(TAG, "Running script: $script")
        evaluateJavascript(script, null)
    }

    private fun onPageEvent(event: (ChatListener) -> Unit) {
        // post moves the call from the JavaScript bridge thread to the main thread.
        post { listeners.forEach(event) }
    }

    /** Called by the page on a background thread; every event reaches the listeners on the main thread. */
    private inner class PageInterface {
        @JavascriptInterface
        fun onReady() = post {
            // Set before the listeners run, so a listener that calls isReady sees true.
            ready = true
            listeners.forEach { it.onReady() }
        }

        @JavascriptInterface
        fun onOpened() = onPageEvent { it.onOpened() }

        @JavascriptInterface
        fun onClosed() = onPageEvent { it.onClosed() }

        /** The page's answer to navigateBack(): true when there is nothing left to go back to. */
        @JavascriptInterface
        fun onBackNavigation(atRoot: Boolean) = onPageEvent { it.onBackNavigation(atRoot) }

        @JavascriptInterface
        fun onEmailSent(eventJson: String) = onPageEvent { it.onEmailSent(eventJson) }

        @JavascriptInterface
        fun onChatStarted(eventJson: String) = onPageEvent { it.onChatStarted(eventJson) }

        @JavascriptInterface
        fun onBlobDataReady(base64: String, filename: String, mimeType: String) =
            DownloadHandler.saveBlobData(base64, filename, mimeType, context.applicationContext)

        @JavascriptInterface
        fun onBlobDataError(error: String) = post {
            DownloadHandler.onBlobExtractionFailed(error, context.applicationContext)
        }
    }

    companion object {
        private const val TAG = "BeaconWebView"

        /** The widget page; it defines initBeacon, navigateBack and window.beaconCreateFileFromBase64. */
        private const val WIDGET_URL = "https://beacon-widget.melvinia.net/mobile/android/"
    }
}
