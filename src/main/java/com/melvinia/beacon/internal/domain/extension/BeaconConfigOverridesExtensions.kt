/*
 * Converts public BeaconConfigOverrides into the internal BeaconConfig. Contact-form settings are
 * copied field by field. The messaging section is built only when something inside it is set. The
 * public focus mode maps one-to-one onto the internal enum.
 */
package com.melvinia.beacon.internal.domain.extension

import com.melvinia.beacon.internal.domain.model.BeaconConfig
import com.melvinia.beacon.internal.domain.model.BeaconConfig.BeaconContactFormConfig
import com.melvinia.beacon.internal.domain.model.BeaconConfig.BeaconMessagingConfig
import com.melvinia.beacon.internal.domain.model.BeaconFocusMode
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.FocusMode

internal fun BeaconConfigOverrides.toBeaconConfig(): BeaconConfig {
    // Null when no contact form overrides were given.
    val beaconContactFormConfig = contactForm?.run {
        BeaconContactFormConfig(
                customFieldsEnabled = customFieldsEnabled,
                showName = showName,
                showSubject = showSubject,
                allowAttachments = allowAttachments
        )
    }

    // Stays null when both chat and contact form are unset, so an empty messaging object is never
    // built.
    val beaconMessaging: BeaconMessagingConfig? =
            if (chatEnabled == null && beaconContactFormConfig == null) {
                null
            } else {
                BeaconMessagingConfig(
                        chatEnabled = chatEnabled,
                        contactForm = beaconContactFormConfig
                )
            }

    return BeaconConfig(
            docsEnabled = docsEnabled,
            messagingEnabled = messagingEnabled,
            color = color,
            mode = focusMode?.toBeaconFocusMode(),
            enablePreviousMessages = enablePreviousMessages,
            messaging = beaconMessaging
    )
}

/**
 * This when has no else branch, so every FocusMode constant must be mapped here or the code will
 * not compile.
 */
private fun FocusMode.toBeaconFocusMode() =
        when (this) {
            FocusMode.SELF_SERVICE -> BeaconFocusMode.SELF_SERVICE
            FocusMode.NEUTRAL -> BeaconFocusMode.NEUTRAL
            FocusMode.ASK_FIRST -> BeaconFocusMode.ASK_FIRST
        }
