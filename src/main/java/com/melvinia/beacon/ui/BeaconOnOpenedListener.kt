/*
 * Single abstract method, so a lambda can implement it.
 */
package com.melvinia.beacon.ui

/**
 * Told when the first Beacon screen opens.
 */
fun interface BeaconOnOpenedListener {
    fun onOpened()
}
