/*
 * Drops translations with blank keys and cuts each value to at most maxLength characters, keeping
 * the order of the input map. transform passes its argument to sanitize as a map.
 */
package app.transform

import app.text.util.Logger

/**
 * Sanitizes translation key/value pairs.
 */
class TranslationSanitizer(
    private val maxLength: Int = 160
) : ResultTransformer {

    fun sanitize(input: Map<String, String>): Map<String, String> {
        if (input.isEmpty()) return emptyMap()
        val sanitized = LinkedHashMap<String, String>(input.size)
        for ((key, value) in input) {
            if (key.isBlank()) {
                Logger.debug(TAG, "Translation with invalid key removed")
                continue
            }
            // Sanitize value.
            val sanitizedValue = if (value.length <= maxLength) {
                value
            } else {
                Logger.debug(TAG, "Translation value exceeds max length and will be trimmed")
                value.take(maxLength)
            }
            sanitized[key] = sanitizedValue
        }
        return sanitized
    }

    override fun transform(input: Any): Any {
        @Suppress("UNCHECKED_CAST")
        return sanitize(input as Map<String, String>)
    }

    companion object {
        private const val TAG = "TranslationSanitizer"
    }
}
