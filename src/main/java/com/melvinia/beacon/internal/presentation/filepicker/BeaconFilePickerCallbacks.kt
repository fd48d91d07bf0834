package com.melvinia.beacon.internal.presentation.filepicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import java.util.UUID

/**
 * Singleton registry of pending file picker callbacks.
 *
 * [launch] starts [BeaconFilePickerActivity] (a transparent Activity) that runs
 * the system file picker. The result is delivered to the registered callback.
 * If the Activity is destroyed without delivering a result, the callback
 * receives null.
 */
internal object BeaconFilePickerCallbacks {

    /**
     * Keyed by a per-launch UUID; an entry leaves the map the first time its result is delivered.
     */
    private val pendingCallbacks = mutableMapOf<String, ValueCallback<Array<Uri>?>>()

    /**
     * Launch the file picker via a transparent Activity. The result is
     * delivered when the user completes or cancels the picker.
     */
    fun launch(
        activity: Activity,
        callback: ValueCallback<Array<Uri>?>,
        allowMultiple: Boolean,
    ) {
        // A fresh ID per launch keeps overlapping pickers from overwriting each other's callbacks.
        val requestId = UUID.randomUUID().toString()
        pendingCallbacks[requestId] = callback
        BeaconFilePickerActivity.start(activity, requestId, allowMultiple)
    }

    /**
     * Called by [BeaconFilePickerActivity] when the picker completes.
     */
    internal fun deliverResult(context: Context, requestId: String, uris: Array<Uri>?) {
        // Removing the entry first makes delivery one-shot: a repeat for the same ID finds no
        // callback.
        val callback = pendingCallbacks.remove(requestId)

        // Take persistable URI permissions so content:// URIs remain accessible
        // after the picker Activity finishes
        uris?.forEach { uri ->
            runCatching {
                // runCatching skips URIs whose provider refuses a persistable grant; those URIs
                // are still passed on.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }

        // A null callback means this ID was already delivered or was never registered.
        callback?.onReceiveValue(uris)
    }
}
