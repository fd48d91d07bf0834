/*
 * Enforces length limits on a BeaconUser's name, company, job title and avatar, returning either
 * the same instance or a copy with the cleaned fields. Text fields are truncated, while an avatar
 * that is too long is dropped entirely. Blank or null fields become null. Email, signature and
 * customerProperties pass through unchanged.
 */
package app.transform

import app.text.util.Logger
import com.melvinia.beacon.internal.domain.model.BeaconUser

/**
 * Sanitizes user payloads by enforcing field length limits.
 */
class UserSanitizer(
    private val maxNameLength: Int = 80,
    private val maxCompanyLength: Int = 60,
    private val maxJobTitleLength: Int = 60,
    private val maxAvatarLength: Int = 200
) : ResultTransformer {

    fun sanitize(input: BeaconUser): BeaconUser {
        val sanitizedName = truncateField(input.name, maxNameLength, "name")
        val sanitizedCompany = truncateField(input.company, maxCompanyLength, "company")
        val sanitizedJobTitle = truncateField(input.jobTitle, maxJobTitleLength, "jobTitle")
        val sanitizedAvatar = nullifyIfTooLong(input.avatar, maxAvatarLength, "avatar")

        // No new object is built when every field came out equal. A blank name becomes null, which
        // counts as a change and produces a copy.
        return if (input.name != sanitizedName ||
            input.company != sanitizedCompany ||
            input.jobTitle != sanitizedJobTitle ||
            input.avatar != sanitizedAvatar
        ) {
            BeaconUser(
                email = input.email,
                name = sanitizedName,
                company = sanitizedCompany,
                jobTitle = sanitizedJobTitle,
                avatar = sanitizedAvatar,
                signature = input.signature,
                customerProperties = input.customerProperties
            )
        } else {
            input
        }
    }

    override fun transform(input: Any): Any = sanitize(input as BeaconUser)

    private fun truncateField(value: String?, maxLength: Int, field: String): String? =
        when {
            value.isNullOrBlank() -> null
            value.length <= maxLength -> value
            else -> {
                Logger.debug(TAG, "User $field exceeds max length and will be truncated")
                value.take(maxLength)
            }
        }

    /**
     * With the default 200, a 201-character avatar becomes null, while a 200-character one is kept
     * as is.
     */
    private fun nullifyIfTooLong(value: String?, maxLength: Int, field: String): String? =
        when {
            value.isNullOrBlank() -> null
            value.length <= maxLength -> value
            else -> {
                Logger.debug(TAG, "User $field exceeds max length and will be ignored")
                null
            }
        }

    companion object {
        private const val TAG = "UserSanitizer"
    }
}
