/*
 * Converts a public PreFilledForm into the internal BeaconContactForm, renaming message to text
 * and turning each custom field entry into a BeaconCustomField.
 */
package com.melvinia.beacon.internal.domain.extension

import com.melvinia.beacon.internal.domain.model.BeaconContactForm
import com.melvinia.beacon.internal.domain.model.BeaconContactForm.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm

internal fun PreFilledForm.toBeaconContactForm(): BeaconContactForm {
    val beaconCustomFieldValues =
            customFieldValues.map { (key, value) -> BeaconCustomField(key, value) }
    // Attachments beyond MAX_ATTACHMENTS are dropped, keeping the first ones in list order.
    return BeaconContactForm(
            name = name,
            email = email,
            subject = subject,
            text = message,
            fields = beaconCustomFieldValues,
            attachments = attachments.take(BeaconContactForm.MAX_ATTACHMENTS))
}
