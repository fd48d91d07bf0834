/*
 * Opens the Beacon inside a host AppCompatActivity, driving a BeaconController that is fetched
 * from BeaconHolder on every access. The open method works in a fixed order: it checks
 * initialization, wires back-press and lifecycle hooks to the activity, applies an optional
 * signature to the identified user, routes to the requested screen, and attaches the activity as
 * context. Visibility tracks the activity's resumed state. Closing the widget, or a back press the
 * controller hands back, finishes the activity. On destroy, the registered listener, callback and
 * observer are removed again.
 */
package com.melvinia.beacon.internal.presentation.wrapper

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.beacon.session.BeaconHolder
import app.beacon.session.LifecycleCallback
import app.session.BeaconController
import app.session.setBeaconVisible
import beacon.command.BeaconScreenSelector
import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.internal.domain.model.BeaconRoute
import com.melvinia.beacon.model.BeaconScreens

internal object BeaconActivityBridge {
    /**
     * A custom getter with no backing field, so each use reads the current delegate from
     * BeaconHolder rather than a cached one.
     */
    private val controller: BeaconController
        get() = BeaconHolder.getDelegate()

    /**
     * Binds the Beacon to the given activity, applies the optional signature and opens the selected screen.
     */
    @JvmStatic
    fun open(
        activity: AppCompatActivity,
        hasSignatureExtra: Boolean,
        signature: String?,
        screenSelector: BeaconScreenSelector
    ) {
        // Runs first so that an uninitialized controller throws before any callbacks are
        // registered on the activity.
        ensureInitialized()
        bindToActivity(activity)
        // This can throw after bindToActivity has already registered its hooks. Those hooks are
        // then only removed when the activity is destroyed.
        applySignature(hasSignatureExtra, signature)
        navigateToScreen(screenSelector)
        controller.attachContext(activity)
    }

    private fun bindToActivity(activity: AppCompatActivity) {
        // Registered with the activity as lifecycle owner, so the dispatcher drops it once the
        // activity is destroyed. It is also removed explicitly in onDestroy.
        val backCallback = BackPressedCallback(activity)
        activity.onBackPressedDispatcher.addCallback(activity, backCallback)

        val wrapperListener = BeaconWrapperListener(activity)
        controller.addLifecycleListener(wrapperListener)

        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
                // The Beacon counts as visible only while the host activity is resumed.
                controller.setBeaconVisible(true)
            }

            override fun onPause(owner: LifecycleOwner) {
                super.onPause(owner)
                controller.setBeaconVisible(false)
            }

            // Unregisters the listener so the controller stops calling finish on a destroyed
            // activity.
            override fun onDestroy(owner: LifecycleOwner) {
                controller.removeLifecycleListener(wrapperListener)
                backCallback.remove()
                owner.lifecycle.removeObserver(this)
            }
        })
    }

    /**
     * If the extra is absent, nothing happens. If a signature is supplied, it must be non-blank
     * and a user must already be identified; "  " or a null user throws SDKInitException.
     */
    private fun applySignature(hasSignatureExtra: Boolean, signature: String?) {
        if (!hasSignatureExtra) return

        val validSignature = signature?.takeIf { it.isNotBlank() }
            ?: throw SDKInitException("You are trying to open a Beacon in Secure Mode without providing a valid signature")

        val currentUser = controller.user
            ?: throw SDKInitException("Signature provided but no user identified. Call Beacon.identify() first.")

        // The user is replaced with a copy carrying only the new signature; all other fields are
        // kept.
        controller.user = currentUser.copy(signature = validSignature)
    }

    private fun navigateToScreen(screenSelector: BeaconScreenSelector) {
        // A null screen skips navigation entirely, leaving the controller's route untouched.
        val screen = screenSelector.screen ?: return
        val args = screenSelector.args

        when (screen) {
            // A missing argument becomes an empty string, so search runs with "".
            BeaconScreens.SEARCH_SCREEN ->
                controller.search(args.firstOrNull() ?: "")

            BeaconScreens.ARTICLE_SCREEN ->
                controller.openArticle(args.firstOrNull() ?: "")

            BeaconScreens.PREVIOUS_MESSAGES -> {
                val messageId = args.firstOrNull()
                // A null or empty first argument shows the message list; an argument "42" opens
                // conversation "42" instead.
                if (messageId.isNullOrEmpty()) {
                    controller.setRoute(BeaconRoute.previousMessages())
                } else {
                    controller.setRoute(BeaconRoute.conversation(messageId))
                }
            }

            BeaconScreens.CHAT ->
                controller.setRoute(BeaconRoute.askChat())

            BeaconScreens.ANSWERS ->
                controller.setRoute(BeaconRoute.answers())

            BeaconScreens.ASK ->
                controller.setRoute(BeaconRoute.ask())

            // Like search and article, this passes the first argument or "" when none was given.
            BeaconScreens.ASK_QUESTION ->
                controller.askQuestion(args.firstOrNull() ?: "")

            BeaconScreens.CONTACT_FORM_SCREEN ->
                controller.setRoute(BeaconRoute.askMessage())

            BeaconScreens.AI_ANSWERS ->
                controller.setRoute(BeaconRoute.aiAnswers())

            BeaconScreens.DEFAULT ->
                controller.setRoute(BeaconRoute.home())
        }
    }

    private fun ensureInitialized() {
        if (controller.beaconId == null) {
            throw SDKInitException("Beacon not initialized. Call Beacon.Builder().build() first.")
        }
    }

    // Finishes the host activity when the widget closes.
    private class BeaconWrapperListener(private val activity: AppCompatActivity) : LifecycleCallback {
        override fun onOpened() {}

        /**
         * Closing the widget ends the host activity, which in turn triggers the onDestroy cleanup
         * above.
         */
        override fun onClosed() {
            activity.finish()
        }

        override fun onReady() {}
    }

    /**
     * Enabled from construction, so it intercepts every back press while the activity is alive.
     */
    private class BackPressedCallback(private val activity: AppCompatActivity) : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Disabling the callback when the controller invokes this lambda stops further presses
            // from reaching it while the activity finishes.
            controller.navigateBack(activity) {
                isEnabled = false
                activity.finish()
            }
        }
    }
}
