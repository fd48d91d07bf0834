package com.melvinia.beacon.internal.presentation.filepicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Transparent Activity that launches the system file picker via
 * [Intent.ACTION_OPEN_DOCUMENT] and delivers the result back to [BeaconFilePickerCallbacks].
 */
internal class BeaconFilePickerActivity : Activity() {

    /**
     * Set once a result has been handed over, so onDestroy does not send a second, null result.
     */
    private var resultDelivered = false

    /**
     * Read from the intent on each access; throws if the activity was not started through start.
     */
    private val requestId: String
        get() = intent.getStringExtra(EXTRA_REQUEST_ID)
            ?: throw IllegalStateException(
                "BeaconFilePickerActivity request ID is missing. Please start this activity using its launch method.",
            )

    private val allowMultiple: Boolean
        get() = intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Transparent window background so the activity itself stays invisible
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Recreated after a configuration change: the picker started before is still open and
        // its result comes to this instance.
        if (savedInstanceState != null) return

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }

        // If no app can handle ACTION_OPEN_DOCUMENT, the start call throws and the caller gets
        // null instead of waiting.
        try {
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
        } catch (_: Exception) {
            // No file picker available — deliver null result
            BeaconFilePickerCallbacks.deliverResult(this, requestId, null)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers the activity being closed before onActivityResult runs, so the pending callback
        // still gets an answer. A configuration change keeps the request for the recreated
        // instance.
        if (!resultDelivered && !isChangingConfigurations) {
            // Destroyed before a result was delivered
            BeaconFilePickerCallbacks.deliverResult(this, requestId, null)
            resultDelivered = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            // A cancelled or empty result is delivered as null, not as an empty array.
            val uris: Array<Uri>? = if (resultCode == RESULT_OK && data != null) {
                val clipData = data.clipData
                // A multiple selection arrives in clipData; a single pick may come only in
                // data.data.
                if (clipData != null) {
                    Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                } else {
                    data.data?.let { arrayOf(it) }
                }
            } else {
                null
            }

            BeaconFilePickerCallbacks.deliverResult(this, requestId, uris)
            resultDelivered = true
            finish()
        } else {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val REQUEST_CODE = 1001
        private const val EXTRA_REQUEST_ID = "com.melvinia.beacon.ui_EXTRA_REQUEST_ID"
        private const val EXTRA_ALLOW_MULTIPLE = "com.melvinia.beacon.ui_EXTRA_ALLOW_MULTIPLE"

        fun start(context: Context, requestId: String, allowMultiple: Boolean) {
            val intent = Intent(context, BeaconFilePickerActivity::class.java).apply {
                putExtra(EXTRA_REQUEST_ID, requestId)
                putExtra(EXTRA_ALLOW_MULTIPLE, allowMultiple)
            }
            context.startActivity(intent)
        }
    }
}
