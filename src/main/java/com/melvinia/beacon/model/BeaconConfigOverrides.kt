/*
 * Holds an optional set of Beacon configuration overrides that kotlinx.serialization can encode
 * and decode. Every field except enablePreviousMessages is nullable and defaults to null, while
 * enablePreviousMessages defaults to true. Callers can also build it from the older
 * ContactFormConfigApi type through a deprecated constructor, which converts that value and hands
 * everything to the primary constructor.
 */
package com.melvinia.beacon.model

import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import kotlinx.serialization.Serializable

@Serializable
data class BeaconConfigOverrides
    /**
     * Java callers get extra overloads that drop trailing defaulted parameters, since Java has no
     * default arguments.
     */
    @JvmOverloads
    constructor(
        val docsEnabled: Boolean? = null,
        val messagingEnabled: Boolean? = null,
        val chatEnabled: Boolean? = null,
        val contactForm: ContactFormConfig? = null,
        val color: String? = null,
        val focusMode: FocusMode? = null,
        val enablePreviousMessages: Boolean = true,
    ) {
        @Deprecated(
            "Use the primary constructor with ContactFormConfig instead of ContactFormConfigApi",
            ReplaceWith(
                "BeaconConfigOverrides(docsEnabled, messagingEnabled, chatEnabled, contactForm?.let { ContactFormConfig(it.showName, it.showSubject, it.allowAttachments, it.customFieldsEnabled) }, color, focusMode, enablePreviousMessages)",
                "com.melvinia.beacon.model.ContactFormConfig",
            ),
        )
        // contactForm has no default here, so a call that omits contactForm resolves only to the
        // primary constructor and never becomes ambiguous. A null ContactFormConfigApi stays null
        // instead of being converted.
        constructor(
            docsEnabled: Boolean? = null,
            messagingEnabled: Boolean? = null,
            chatEnabled: Boolean? = null,
            contactForm: ContactFormConfigApi?,
            color: String? = null,
            focusMode: FocusMode? = null,
            enablePreviousMessages: Boolean = true,
        ) : this(
            docsEnabled = docsEnabled,
            messagingEnabled = messagingEnabled,
            chatEnabled = chatEnabled,
            contactForm = contactForm?.toContactFormConfig(),
            color = color,
            focusMode = focusMode,
            enablePreviousMessages = enablePreviousMessages,
        )
    }
