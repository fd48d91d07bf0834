package com.melvinia.beacon.model

import com.melvinia.beacon.internal.core.model.ContactFormConfigApi

/**
 * Built once at load and shared by every reference.
 */
val EMPTY_PREFILLED_FORM = PreFilledForm()

// Turn a ContactFormConfigApi into ContactFormConfig available in the public API.
internal fun ContactFormConfigApi.toContactFormConfig() =
    ContactFormConfig(
        showName,
        showSubject,
        allowAttachments,
        customFieldsEnabled
    )

/**
 * Builds a new instance per call with contactForm null.
 */
fun emptyBeaconConfigOverrides(): BeaconConfigOverrides =
    BeaconConfigOverrides()
