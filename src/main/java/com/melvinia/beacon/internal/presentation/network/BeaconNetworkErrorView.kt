/*
 * Error panel inflated from a layout whose retry and close buttons forward clicks to the
 * replaceable onRetry and onClose properties.
 */
package com.melvinia.beacon.internal.presentation.network

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.melvinia.beacon.ui.R

internal class BeaconNetworkErrorView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
    // Both handlers start as no-ops, so the buttons do nothing until a caller assigns them.
    internal var onRetry: () -> Unit = ::defaultRetryAction
    internal var onClose: () -> Unit = ::defaultCloseAction

    init {
        inflate(context, R.layout.hs_beacon_network_error_view, this)

        // The property is read at click time, so handlers assigned later still apply.
        findViewById<View>(R.id.retryButton).setOnClickListener {
            onRetry()
        }
        findViewById<View>(R.id.closeButton).setOnClickListener {
            onClose()
        }

        // Clickable panels consume touches, keeping them from views underneath.
        isClickable = true
        isFocusable = true
    }

    private fun defaultRetryAction() {}

    private fun defaultCloseAction() {}
}
