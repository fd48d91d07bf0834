/*
 * Caps a string-to-string attribute map at a set number of entries, drops entries whose key is
 * empty or too long, and trims values that are too long, keeping the input order. transform hands
 * its argument to sanitize as a map.
 */
package app.transform

import app.text.util.Logger
import kotlin.math.min

/**
 * Sanitizes arbitrary session attributes so they stay within entry-count and size limits.
 */
class SessionAttributeSanitizer(
    private val maxEntries: Int = 20,
    private val maxKeyLength: Int = 100,
    private val maxValueLength: Int = 10_000
) : ResultTransformer {

    fun sanitize(input: Map<String, String>): Map<String, String> {
        if (input.isEmpty()) return emptyMap()
        val result = LinkedHashMap<String, String>(min(input.size, maxEntries))
        var count = 0
        for ((key, value) in input) {
            // Only kept entries raise count, so invalid keys do not use up a slot. With the
            // default 20, a 25-entry map with 2 bad keys among its first 22 keeps 20 entries and
            // stops at the 23rd.
            if (count < maxEntries) {
                if (isValidKey(key)) {
                    val sanitizedValue = sanitizeValue(key, value)
                    result[key] = sanitizedValue
                    count++
                } else {
                    Logger.debug(TAG, "Session attribute with invalid key removed")
                }
            } else {
                if (input.size - count > 0) {
                    Logger.debug(TAG, "Session attributes exceed maximum allowed entries and will be truncated")
                }
                break
            }
        }
        return result
    }

    override fun transform(input: Any): Any {
        @Suppress("UNCHECKED_CAST")
        return sanitize(input as Map<String, String>)
    }

    private fun isValidKey(key: String): Boolean = key.isNotEmpty() && key.length <= maxKeyLength

    private fun sanitizeValue(key: String, value: String): String =
        if (value.length <= maxValueLength) {
            value
        } else {
            Logger.debug(TAG, "Session attribute value exceeds max length and will be trimmed")
            // Keeps only the first maxValueLength characters, so a 10,005-character value becomes
            // 10,000 characters long.
            value.take(maxValueLength)
        }

    companion object {
        private const val TAG = "SessionAttributeSanitizer"
    }
}
