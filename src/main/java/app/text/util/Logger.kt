/*
 * Sends SDK messages to android.util.Log at debug, info, warn and error levels, and drops them
 * while the Beacon logs flag is off.
 */
package app.text.util

import android.util.Log
import app.beacon.session.BeaconHolder

/**
 * The SDK's one logger. It writes to android.util.Log only while Beacon logs are enabled
 * (Beacon.Builder.withLogsEnabled).
 */
object Logger {
    /**
     * The flag is read from BeaconHolder's delegate on every call, so a change applies from the
     * next message on.
     */
    private val enabled: Boolean
        get() = BeaconHolder.getDelegate().isLogsEnabled

    fun debug(tag: String, message: String) {
        if (enabled) Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        if (enabled) Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        if (enabled) Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        if (enabled) Log.e(tag, message)
    }

    fun error(tag: String, throwable: Throwable, message: String) {
        if (enabled) Log.e(tag, message, throwable)
    }
}
