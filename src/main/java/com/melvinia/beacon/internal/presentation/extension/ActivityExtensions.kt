/*
 * Finds the Activity behind a Context by unwrapping ContextWrapper layers, and throws when there
 * is none.
 */
package com.melvinia.beacon.internal.presentation.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal fun Context.requireActivity(): Activity {
    var context: Context? = this

    // Stops at the first base context that is not a ContextWrapper.
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }

    throw IllegalStateException("Context is not an Activity: $this")
}
