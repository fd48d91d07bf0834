/*
 * A fun interface, so a single lambda can be the listener.
 */
package com.melvinia.beacon.ui

/**
 * Told when the last Beacon screen closes.
 */
fun interface BeaconOnClosedListener {
    fun onClosed()
}
