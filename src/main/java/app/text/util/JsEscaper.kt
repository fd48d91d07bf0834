/*
 * Escapes backslashes, single quotes, line breaks and the two Unicode line and paragraph
 * separators so a value can sit inside a single-quoted JavaScript literal.
 */
package app.text.util

/**
 * Makes a value safe inside a single-quoted JavaScript string literal.
 */
object JsEscaper {
    fun escape(value: String): String = buildString {
        for (c in value) {
            when (c) {
                '\\' -> append("\\\\")
                '\'' -> append("\\'")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\u2028' -> append("\\u2028")
                '\u2029' -> append("\\u2029")
                else -> append(c)
            }
        }
    }
}
