/*
 * Copy helpers that each return a new BeaconConfig with one setting replaced, leaving the receiver
 * unchanged; the Boolean? variants accept null.
 */
package com.melvinia.beacon.internal.domain.extension

import com.melvinia.beacon.internal.domain.model.BeaconConfig
import com.melvinia.beacon.internal.domain.model.BeaconConfig.BeaconMessagingConfig

internal fun BeaconConfig.withShowPrefilledCustomFields(showPrefilledCustomFields: Boolean?) =
        copy(showPrefilledCustomFields = showPrefilledCustomFields)

internal fun BeaconConfig.withDocsEnabled(docsEnabled: Boolean?) =
        copy(docsEnabled = docsEnabled)

internal fun BeaconConfig.withMessagingEnabled(messagingEnabled: Boolean?) =
        copy(messagingEnabled = messagingEnabled)

internal fun BeaconConfig.withChatEnabled(chatEnabled: Boolean): BeaconConfig {
    // Builds a fresh messaging config that keeps the existing contact form, or a null form if
    // messaging was null.
    return copy(
            messaging = BeaconMessagingConfig(chatEnabled, messaging?.contactForm)
    )
}
