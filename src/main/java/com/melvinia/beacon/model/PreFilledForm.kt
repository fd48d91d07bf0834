package com.melvinia.beacon.model

import kotlinx.serialization.Serializable

/**
 * The pre-filled form contents.
 *
 * @param name a form field pre-fill (optional)
 * @param subject a form field pre-fill (optional)
 * @param message a form field pre-fill (optional)
 * @param customFieldValues a form field pre-fill (optional)
 * @param attachments a form field pre-fill (optional)
 * @param email a form field pre-fill (optional)
 */
@Serializable
data class PreFilledForm @JvmOverloads constructor(
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val customFieldValues: Map<Int, String> = mutableMapOf(),
    val attachments: List<String> = emptyList(),
    val email: String = ""
)
