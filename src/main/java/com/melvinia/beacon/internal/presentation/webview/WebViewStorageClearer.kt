/*
 * Deletes all WebStorage data and every cookie; as a fun interface, a lambda can stand in for the
 * default.
 */
package com.melvinia.beacon.internal.presentation.webview

import android.webkit.CookieManager
import android.webkit.WebStorage

/**
 * Clears the data web pages stored on the device.
 */
fun interface WebViewStorageClearer {
    fun clear()
}

/**
 * Deletes all web storage and cookies.
 */
object DefaultWebViewStorageClearer : WebViewStorageClearer {
    override fun clear() {
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)
        // The removal is started without a callback; flush then writes the cookie store to disk.
        CookieManager.getInstance().flush()
    }
}
