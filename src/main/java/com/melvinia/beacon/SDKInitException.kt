package com.melvinia.beacon

import app.text.util.BannerFormatter
import app.text.util.Logger

/**
 * Thrown when the Beacon SDK is used in a wrong way; logs the message as a banner when created.
 */
class SDKInitException(s: String) : IllegalStateException(s) {

    /**
     * Logging runs on construction, so an instance that is created but never thrown still writes
     * the banner.
     */
    init {
        logDeveloperError(s)
    }

    private fun logDeveloperError(message: String) {
        // The default formatter writes 13 debug lines per exception.
        BannerFormatter()
            .formatBanner(message)
            .forEach { line ->
                Logger.debug(TAG, line)
            }
    }

    companion object {
        private const val TAG = "SDKInitException"
    }
}
