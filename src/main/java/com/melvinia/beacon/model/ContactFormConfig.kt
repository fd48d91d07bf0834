/*
 * Holds four serializable contact-form switches, all true by default; @JvmOverloads lets Java
 * callers omit trailing ones.
 */
package com.melvinia.beacon.model

import kotlinx.serialization.Serializable

@Serializable
data class ContactFormConfig @JvmOverloads constructor(
    val showName: Boolean = true,
    val showSubject: Boolean = true,
    val allowAttachments: Boolean = true,
    val customFieldsEnabled: Boolean = true,
)
