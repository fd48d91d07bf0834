/*
 * A Moshi-mapped set of four contact form flags, each read from the JSON key with the same name.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

@Deprecated(
    "Use ContactFormConfig from com.melvinia.beacon.model package instead",
    level = DeprecationLevel.WARNING
)
data class ContactFormConfigApi(
    @Json(name = "showName") val showName: Boolean,
    @Json(name = "showSubject") val showSubject: Boolean,
    @Json(name = "allowAttachments") val allowAttachments: Boolean,
    @Json(name = "customFieldsEnabled") val customFieldsEnabled: Boolean
)
