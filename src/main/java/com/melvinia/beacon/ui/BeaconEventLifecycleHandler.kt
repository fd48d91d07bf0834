/*
 * Notifies optional listeners when the first activity from two package prefixes is created and
 * when the last one is destroyed. As activity lifecycle callbacks, it keeps a running count of
 * such activities and ignores every other lifecycle event.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle

class BeaconEventLifecycleHandler(
    private val onOpenedListener: BeaconOnOpenedListener?,
    private val onClosedListener: BeaconOnClosedListener?,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Matching activities that have been created but not yet destroyed.
     */
    private var created = 0

    private fun beaconOpened() {
        onOpenedListener?.onOpened()
    }

    private fun beaconClosed() {
        onClosedListener?.onClosed()
    }

    /**
     * Prefix match on localClassName, so classes in subpackages count too.
     */
    private fun Activity.isBeaconActivity(): Boolean {
        val className = localClassName
        return className.startsWith(UI_PACKAGE) || className.startsWith(INTERNAL_PACKAGE)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        if (activity.isBeaconActivity()) {
            // Only the change from 0 to 1 fires opened.
            if (created == 0) {
                beaconOpened()
            }
            created++
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // no-op
    }

    override fun onActivityResumed(activity: Activity) {
        // no-op
    }

    override fun onActivityPaused(activity: Activity) {
        // no-op
    }

    override fun onActivityStopped(activity: Activity) {
        // no-op
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        // no-op
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity.isBeaconActivity()) {
            // Checked before decrementing: with two alive, the first destroy lowers created to 1
            // silently and the second fires closed.
            if (created == 1) {
                beaconClosed()
            }
            created--
        }
    }

    companion object {
        private const val UI_PACKAGE = "com.melvinia.beacon.ui"
        private const val INTERNAL_PACKAGE = "com.melvinia.beacon.internal"
    }
}
