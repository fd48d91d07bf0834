/*
 * Turns nullable HTML into trimmed styled text; null or blank gives an empty result.
 */
package app.text.util

import androidx.core.text.HtmlCompat

internal fun String?.htmlToText(): CharSequence {
    if (isNullOrBlank()) return ""
    return HtmlCompat.fromHtml(this, 0).trim()
}
