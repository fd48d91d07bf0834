package com.melvinia.beacon.internal.domain.model

import kotlinx.serialization.Serializable

/**
 * Configuration for the Beacon widget.
 *
 * Use this class to customize the appearance and behavior of the Beacon SDK.
 *
 * @param docsEnabled Whether to enable the Docs feature.
 * @param messagingEnabled Whether to enable the Messaging feature.
 * @param disableMessages Whether to disable messages. Default: true
 * @param color Primary color for the widget (hex format, e.g., "#1252D3")
 * @param mode Focus mode for the widget
 * @param enablePreviousMessages Whether to show previous messages.
 * @param showPrefilledCustomFields Whether to show custom fields inside the widget when prefilled.
 * @param messaging Messaging-specific configuration options
 * @param labels Custom labels for various UI elements, keyed by label name
 * @param hideFABOnMobile Hide the floating action button on mobile devices. Default: true
 * @param hideFABLabelOnMobile Hide the label of the floating action button on mobile devices. Default: true
 */
@Serializable
public data class BeaconConfig(
    public val docsEnabled: Boolean? = null,
    public val messagingEnabled: Boolean? = null,
    public val disableMessages: Boolean? = true,
    public val color: String? = null,
    public val mode: BeaconFocusMode? = null,
    public val enablePreviousMessages: Boolean? = null,
    public val showPrefilledCustomFields: Boolean? = null,
    public val messaging: BeaconMessagingConfig? = null,
    public val labels: Map<String, String>? = null,
    public val hideFABOnMobile: Boolean = true,
    public val hideFABLabelOnMobile: Boolean = true,
) {

    /**
     * Builds the option map. A null property adds no key, so unset options are left out rather
     * than sent as null. Values are Boolean, String, the mode's toJsValue() result or nested maps.
     */
    @Suppress("ComplexMethod")
    internal fun toMap(): Map<String, Any> = buildMap {
        docsEnabled?.let { put("docsEnabled", it) }
        messagingEnabled?.let { put("messagingEnabled", it) }
        // This defaults to true, so the key is present unless the caller passes null explicitly.
        disableMessages?.let { put("disableMessages", it) }
        color?.let { put("color", it) }
        mode?.let { put("mode", it.toJsValue()) }
        enablePreviousMessages?.let { put("enablePreviousMessages", it) }
        showPrefilledCustomFields?.let { put("showPrefilledCustomFields", it) }
        // An empty nested map is dropped just like null. For example, BeaconMessagingConfig() with
        // no settings adds no "messaging" key.
        messaging?.toMap()?.takeIf { it.isNotEmpty() }?.let { put("messaging", it) }
        // An empty labels map is left out as well.
        labels?.takeIf { it.isNotEmpty() }?.let { put("labels", it) }
        // These flags are non-nullable, so both FAB keys are always written, with true unless
        // overridden.
        put("hideFABOnMobile", hideFABOnMobile)
        put("hideFABLabelOnMobile", hideFABLabelOnMobile)
    }

    @Serializable
    public data class BeaconContactFormConfig(
        public val customFieldsEnabled: Boolean? = null,
        public val showName: Boolean? = null,
        public val showSubject: Boolean? = null,
        public val allowAttachments: Boolean? = null,
    ) {

        /**
         * Returns an empty map when all four fields are null.
         */
        internal fun toMap(): Map<String, Any> = buildMap {
            customFieldsEnabled?.let { put("customFieldsEnabled", it) }
            showName?.let { put("showName", it) }
            showSubject?.let { put("showSubject", it) }
            allowAttachments?.let { put("allowAttachments", it) }
        }
    }

    @Serializable
    public data class BeaconMessagingConfig(
        public val chatEnabled: Boolean? = null,
        public val contactForm: BeaconContactFormConfig? = null,
    ) {

        internal fun toMap(): Map<String, Any> = buildMap {
            chatEnabled?.let { put("chatEnabled", it) }
            // The contact form is only included when it carries at least one setting
            contactForm?.toMap()?.takeIf { it.isNotEmpty() }?.let { put("contactForm", it) }
        }
    }
}
