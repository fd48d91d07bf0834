/*
 * Sets web contents debugging, a switch shared by every WebView in the process, to
 * Beacon.logsEnabled(), so pages can be inspected only while logs are on.
 */
package com.melvinia.beacon.internal.presentation.webview

import android.content.Context
import android.webkit.WebView
import com.melvinia.beacon.Beacon

/**
 * Process-wide web view set-up, run before the Beacon web view is made.
 */
object WebViewPreparer {
    /** Web contents debugging follows Beacon's logs flag. */
    @Suppress("UNUSED_PARAMETER")
    fun prepare(context: Context) {
        WebView.setWebContentsDebuggingEnabled(Beacon.logsEnabled())
    }
}
