/*
 * Holds a serializable contact form and turns it into a map holding only its non-empty parts, with
 * custom fields as id/value maps; the companion sets per-attachment size and count limits.
 */
package com.melvinia.beacon.internal.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class BeaconContactForm(
    val name: String = "",
    val email: String = "",
    val subject: String = "",
    val text: String = "",
    val fields: List<BeaconCustomField> = listOf(),
    val attachments: List<String> = listOf(),
) {
    @Serializable
    data class BeaconCustomField(val id: Int, val value: String)

    /**
     * Each key is present only when its value is non-empty, so a default form yields an empty map;
     * buildMap keeps the insertion order of the puts below.
     */
    internal fun toMap(): Map<String, Any> {
        return buildMap {
            if (name.isNotEmpty()) {
                put("name", name)
            }

            if (email.isNotEmpty()) {
                put("email", email)
            }

            if (subject.isNotEmpty()) {
                put("subject", subject)
            }

            if (text.isNotEmpty()) {
                put("text", text)
            }

            if (fields.isNotEmpty()) {
                // For example, BeaconCustomField(5, "x") becomes {"id": 5, "value": "x"}.
                val fieldsList = fields.map { mapOf("id" to it.id, "value" to it.value) }
                put("fields", fieldsList)
            }

            if (attachments.isNotEmpty()) {
                put("attachments", attachments)
            }
        }
    }

    companion object {

        /**
         * The maximum size for any one attachment, in bytes.
         */
        const val MAX_ATTACHMENT_SIZE_BYTES = 10 * 1024 * 1024 // 10 MB

        /**
         * The maximum number of attachments that may be added.
         */
        const val MAX_ATTACHMENTS = 3
    }
}
