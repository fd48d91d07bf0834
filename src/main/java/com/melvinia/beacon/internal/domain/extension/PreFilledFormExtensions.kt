package com.melvinia.beacon.internal.domain.extension

import com.melvinia.beacon.internal.domain.model.BeaconContactForm
import com.melvinia.beacon.internal.domain.model.BeaconContactForm.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm

internal fun PreFilledForm.toBeaconContactForm(): BeaconContactForm {
    // Attachments beyond the third are silently dropped.
    val maxAttachmentsPerThread = 3
    // Keys must be numeric strings; toInt throws NumberFormatException otherwise.
    val beaconCustomFieldValues =
            customFieldValues.map { (key, value) -> BeaconCustomField(key.toInt(), value) }
    return BeaconContactForm(
            name = name,
            email = email,
            subject = subject,
            text = message,
            fields = beaconCustomFieldValues,
            attachments = attachments.take(maxAttachmentsPerThread))
}
