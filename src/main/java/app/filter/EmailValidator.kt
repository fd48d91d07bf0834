/*
 * Checks that a value is a string shaped like an email address, returning false for blank input
 * and logging a debug message when the pattern fails.
 */
package app.filter

import app.text.util.Logger

/**
 * Default [ObjectFilter] implementation validating email strings.
 */
class EmailValidator : ObjectFilter {

    companion object {
        private const val TAG = "EmailValidator"
        private val emailRegex = Regex("\\S+@\\S+\\.\\S+")
    }

    override fun accept(input: Any?): Boolean {
        return isValidEmail(input as String)
    }

    fun isValidEmail(input: String): Boolean {
        if (input.isBlank()) return false
        val matches = emailRegex.matches(input)
        if (!matches) Logger.debug(TAG, "Invalid email provided")
        return matches
    }
}
