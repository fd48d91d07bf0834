package com.melvinia.beacon.internal.presentation.webview

import android.content.Context

/**
 * Singleton holding a single shared instance of a BeaconWebView.
 *
 * The instance is destroyed explicitly via `releaseWebView()`.
 */
object WebViewManager {

    private var webView: BeaconWebView? = null
    private var webViewStorageClearer: WebViewStorageClearer? = null

    /**
     * Sets the WebViewStorageClearer used by [clearWebViewData].
     */
    fun setWebViewStorageClearer(clearer: WebViewStorageClearer) {
        webViewStorageClearer = clearer
    }

    /**
     * Later calls return the same instance whatever context they pass, until releaseWebView() or
     * clearWebViewData() drops it.
     */
    fun getOrCreateWebView(context: Context): BeaconWebView {
        return webView ?: BeaconWebView(context).also {
            webView = it
        }
    }

    fun releaseWebView() {
        webView?.destroy()
        webView = null
    }

    /**
     * Clears stored web data via [webViewStorageClearer], clears the WebView cache
     * and releases the WebView instance.
     */
    fun clearWebViewData() {
        // The cache must be cleared before releaseWebView() nulls the reference. If no WebView
        // exists, only the storage clearer runs, and it is skipped if none was set.
        webViewStorageClearer?.clear()
        webView?.clearCache(true)
        releaseWebView()
    }
}
