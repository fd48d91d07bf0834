/*
 * Turns an intent into a Beacon session. open builds the intent through BeaconIntents, adds the
 * signature extra only when one is given, and starts the activity. onCreate reads the screen, its
 * arguments and the signature back and hands them, with a BeaconScreenSelector, to
 * BeaconActivityBridge. The bridge is told whether the signature key is present, apart from its
 * value.
 */
package com.melvinia.beacon.ui

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import beacon.command.BeaconScreenSelector
import beacon.intent.BeaconIntents
import com.melvinia.beacon.internal.presentation.wrapper.BeaconActivityBridge
import com.melvinia.beacon.model.BeaconScreens

/**
 * The screen a host app opens: it shows the Beacon in a bottom sheet, on the screen its intent names.
 */
class BeaconActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one of another type, gives null instead of a cast error.
        @Suppress("DEPRECATION")
        val screen = intent.getSerializableExtra(KEY_SCREEN) as? BeaconScreens
        // Missing arguments become an empty list.
        val args = intent.getStringArrayListExtra(KEY_ARGS).orEmpty()
        BeaconActivityBridge.open(
            this,
            intent.hasExtra(KEY_SIGNATURE),
            intent.getStringExtra(KEY_SIGNATURE),
            BeaconScreenSelector(screen, args)
        )
    }

    companion object {
        internal const val KEY_SCREEN = "com.melvinia.beacon.uiBeaconScreenKey"
        internal const val KEY_ARGS = "com.melvinia.beacon.uiBeaconScreenArgsKey"
        private const val KEY_SIGNATURE = "com.melvinia.beacon.uiBeaconSignatureKey"

        /**
         * Opens the Beacon on [screen] with [args]; a [signature] opens it in secure mode.
         */
        @JvmStatic
        @JvmOverloads
        fun open(
            context: Context,
            screen: BeaconScreens = BeaconScreens.DEFAULT,
            args: ArrayList<String> = arrayListOf(),
            signature: String? = null
        ) {
            val intent = BeaconIntents.createIntent(context, screen, args)
            signature?.let { intent.putExtra(KEY_SIGNATURE, it) }
            context.startActivity(intent)
        }
    }
}
