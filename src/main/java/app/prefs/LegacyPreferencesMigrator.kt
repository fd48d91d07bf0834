package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.melvinia.beacon.internal.domain.extension.toBeaconConfig
import com.melvinia.beacon.internal.domain.extension.withShowPrefilledCustomFields
import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.domain.model.BeaconContactForm
import com.melvinia.beacon.internal.domain.model.BeaconUser
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

internal fun SharedPreferences.getNonBlank(key: String): String? = PreferenceReader.getNonBlank(this, key)

/**
 * Migrates data from the legacy `com.melvinia.beacon.prefs` SharedPreferences file
 * into [BeaconState] and [UserPrefs].
 *
 * After migration, the legacy files are deleted.
 *
 * @param appContext Application context for file access
 * @param beaconPreferences The [BeaconState] instance to migrate data into
 * @param devicePreferences The [UserPrefs] instance for device identifiers
 */
internal class LegacyPreferencesMigrator(
    private val appContext: Context,
    private val beaconPreferences: BeaconState,
    private val devicePreferences: UserPrefs
) {
    /**
     * Null means the legacy file was never written; every migrate step then returns at once and
     * nothing is read.
     */
    private val legacyPrefs: SharedPreferences? = run {
        // Only open the legacy preferences if their file exists
        val sharedPrefsDir = File(appContext.applicationInfo.dataDir, "shared_prefs")
        val legacyFile = File(sharedPrefsDir, "$LEGACY_PREFS_NAME.xml")

        // Checking the file first avoids opening a preferences object for a name that has no file.
        if (legacyFile.exists()) {
            appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        } else {
            null
        }
    }

    /**
     * Uses the same settings as the new store, so the JSON kept in the legacy file decodes with
     * the same "type" discriminator.
     */
    private val json = Json(builderAction = jsonConfiguration)

    /**
     * Checks if legacy data exists that should be migrated.
     * True if the legacy preferences file was found, is not empty and no app ID has been migrated yet.
     */
    private fun hasLegacyData(): Boolean {
        val prefs = legacyPrefs ?: return false
        // The migrated app ID is written to `appId`, so a non-null `appId` means migration already
        // ran and must not overwrite newer values.
        return prefs.all.isNotEmpty() && devicePreferences.appId == null
    }

    /**
     * Deletes all legacy preference files after migration.
     * Uses [deletePrefsFile] which safely handles non-existent files.
     */
    private fun deleteLegacyPrefs() {
        // Return values are ignored. A file that fails to delete is left in place, and the `appId`
        // check is what stops a second pass.
        deletePrefsFile(appContext, LEGACY_PREFS_NAME)
        deletePrefsFile(appContext, LEGACY_CHAT_PREFS_NAME)
        deletePrefsFile(appContext, LEGACY_COOKIES_NAME)
        deletePrefsFile(appContext, LEGACY_DRAFT_PREFS_NAME)
    }

    /**
     * Deletes a SharedPreferences file, handling SDK version differences.
     *
     * @param context Application context
     * @param fileName Name of the preferences file to delete (without .xml extension)
     * @return `true` if the file was successfully deleted, `false` otherwise
     */
    private fun deletePrefsFile(context: Context, fileName: String): Boolean {
        // `deleteSharedPreferences` only exists from API 24. Older devices fall back to deleting
        // the XML file by path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24+: Use built-in deleteSharedPreferences method
            context.deleteSharedPreferences(fileName)
        } else {
            // Older APIs: Manual file deletion
            val sharedPrefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            val file = File(sharedPrefsDir, "$fileName.xml")
            file.delete()
        }
    }

    /**
     * Migrates App ID (UserPrefs).
     */
    private fun migrateAppId() {
        val prefs = legacyPrefs ?: return
        // Blank values are skipped, so an existing `appId` is never replaced with an empty string.
        prefs.getNonBlank(PREF_APPID)?.let { devicePreferences.appId = it }
    }

    /**
     * Migrates Install ID (UserPrefs).
     */
    private fun migrateInstallId() {
        val prefs = legacyPrefs ?: return
        prefs.getNonBlank(PREF_INSTALL_ID)?.let { devicePreferences.deviceId = it }
    }

    /**
     * Migrates Push Token (UserPrefs).
     */
    private fun migratePushToken() {
        val prefs = legacyPrefs ?: return
        prefs.getNonBlank(PREF_PUSH_TOKEN)?.let { devicePreferences.pushToken = it }
    }

    /**
     * Migrates Push Token Registered flag (UserPrefs).
     */
    private fun migratePushTokenRegistered() {
        val prefs = legacyPrefs ?: return
        // Without the `contains` check, an absent key would be written as `false`.
        if (prefs.contains(PREF_PUSH_TOKEN_REGISTERED)) {
            devicePreferences.isPushTokenRegistered = prefs.getBoolean(PREF_PUSH_TOKEN_REGISTERED, false)
        }
    }

    /**
     * Migrates Beacon ID (BeaconState).
     */
    private fun migrateBeaconId() {
        val prefs = legacyPrefs ?: return
        prefs.getNonBlank(PREF_BEACON_ID)?.let { beaconPreferences.setBeaconId(it) }
    }

    /**
     * Migrates User Data (BeaconState).
     */
    private fun migrateUser() {
        val prefs = legacyPrefs ?: return
        // Without an email, no user is written, and name, company and the other fields are dropped
        // too.
        val email = prefs.getNonBlank(PREF_EMAIL) ?: return // Email is required

        val name = prefs.getNonBlank(PREF_NAME)
        val company = prefs.getNonBlank(PREF_COMPANY)
        val jobTitle = prefs.getNonBlank(PREF_JOB_TITLE)
        val avatar = prefs.getNonBlank(PREF_AVATAR)
        // Unreadable, blank or empty attribute JSON all become an empty map; they never abort the
        // user.
        val customAttributes = readUserAttributes() ?: emptyMap()

        beaconPreferences.setUser(
            BeaconUser(
                email,
                name,
                company,
                jobTitle,
                avatar,
                null,
                customAttributes
            )
        )
    }

    private fun readUserAttributes(): Map<String, String>? {
        val prefs = legacyPrefs ?: return null
        // Decode errors are swallowed, and an empty map is treated like no map. Both give null.
        val raw = prefs.getNonBlank(PREF_USER_ATTRIBUTES) ?: return null
        return runCatching {
            json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw)
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Migrates Session Attributes (BeaconState).
     * A JSON string collection of key-value pairs.
     */
    private fun migrateSessionAttributes() {
        val prefs = legacyPrefs ?: return
        val raw = prefs.getNonBlank(PREF_SESSION_ATTRIBUTES) ?: return
        try {
            // Any decode failure skips only the attributes; the remaining steps still run.
            val attributes = json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw)
            beaconPreferences.setSessionAttributes(attributes)
        } catch (e: Exception) {
            // Unreadable legacy data is skipped
        }
    }

    /**
     * Migrates prefilled Contact Form (BeaconState).
     * JSON string representation of a PreFilledForm instance
     */
    private fun migratePrefilledForm() {
        val prefs = legacyPrefs ?: return
        val raw = prefs.getNonBlank(PREF_PREFILLED_FORM) ?: return
        try {
            // Field IDs must be numeric: key "12" becomes id 12. A key such as "x" fails to
            // decode, and the whole form is skipped, not just that field.
            val form = json.decodeFromString(PreFilledForm.serializer(), raw)
            // Convert PreFilledForm to BeaconContactForm
            val customFields = form.customFieldValues.map { (key, value) ->
                BeaconContactForm.BeaconCustomField(id = key, value = value)
            }

            beaconPreferences.setContactForm(
                BeaconContactForm(
                    name = form.name,
                    email = form.email,
                    subject = form.subject,
                    text = form.message,
                    fields = customFields
                )
            )
        } catch (e: Exception) {
            // Unreadable legacy data is skipped
        }
    }

    /**
     * Migrates Config Overrides (BeaconState).
     */
    private fun migrateConfigOverrides() {
        // Unlike the other steps, this one has no early return. A config is written even with no
        // legacy overrides, using `BeaconConfigOverrides()`.
        val prefs = legacyPrefs
        val raw = prefs?.getNonBlank(PREF_CONFIG_OVERRIDES)
        // Three states: absent key gives null, otherwise the stored true or false. Null is passed
        // through rather than defaulting to false.
        val showPrefilledCustomFields = if (prefs != null && prefs.contains(PREF_SHOW_PREFILLED_CUSTOM_FIELDS)) {
            prefs.getBoolean(PREF_SHOW_PREFILLED_CUSTOM_FIELDS, false)
        } else {
            null
        }

        try {
            val overrides = raw?.let {
                json.decodeFromString(BeaconConfigOverrides.serializer(), it)
            } ?: BeaconConfigOverrides()
            val config = overrides.toBeaconConfig().withShowPrefilledCustomFields(showPrefilledCustomFields)
            beaconPreferences.setConfig(config)
        } catch (e: Exception) {
            // Unreadable legacy data is skipped
        }
    }

    /**
     * Migrates Article Suggestions (BeaconState).
     */
    private fun migrateArticleSuggestions() {
        val prefs = legacyPrefs ?: return
        val raw = prefs.getNonBlank(PREF_ARTICLE_SUGGESTIONS) ?: return

        try {
            val withIds = json.decodeFromString(
                ListSerializer(SuggestedArticle.SuggestedArticleWithId.serializer()),
                raw
            )
            // Only article IDs are kept; any other fields of the legacy entries are not migrated.
            val suggestions = withIds.map { BeaconArticleSuggestion.BeaconArticleSuggestionArticleId(it.id) }
            beaconPreferences.setSuggestions(suggestions)
        } catch (e: Exception) {
            // Unreadable legacy data is skipped
        }
    }

    /**
     * Migrates Logs Enabled flag (BeaconState).
     */
    private fun migrateLogsEnabled() {
        val prefs = legacyPrefs ?: return
        // The flag is written only when the legacy file has it, so the store's own default
        // otherwise stays in effect.
        if (prefs.contains(PREF_LOGS_ENABLED)) {
            beaconPreferences.setLogsEnabled(prefs.getBoolean(PREF_LOGS_ENABLED, false))
        }
    }

    /**
     * Executes the full migration process.
     * Exits immediately if there is no legacy data to migrate.
     * Deletes the legacy files after all migrations have run.
     */
    fun migrate() {
        // The guard runs before anything is read. `migrateAppId` runs first and sets `appId`,
        // which the guard checks on later calls.
        if (!hasLegacyData()) {
            // Already migrated or no legacy data - exit immediately
            return
        }

        // Migrate device identifiers (UserPrefs)
        migrateAppId()
        migrateInstallId()
        migratePushToken()
        migratePushTokenRegistered()

        // Migrate session data (BeaconState)
        migrateBeaconId()
        migrateUser()
        migrateSessionAttributes()
        migratePrefilledForm()

        // Migrate configuration (BeaconState)
        migrateConfigOverrides()
        // Each JSON step catches its own decode errors, so one unreadable entry does not stop the
        // steps after it.
        migrateArticleSuggestions()
        migrateLogsEnabled()

        // Delete all legacy files after migration
        deleteLegacyPrefs()
    }

    /**
     * Legacy SharedPreferences file names
     */
    companion object {
        /**
         * These differ from the new store's file name, so deleting them never touches migrated
         * data.
         */
        private const val LEGACY_PREFS_NAME = "com.melvinia.beacon.prefs"
        private const val LEGACY_CHAT_PREFS_NAME = "com.melvinia.beacon.chat_prefs"
        private const val LEGACY_COOKIES_NAME = "com.melvinia.beacon.cookie_prefs"
        private const val LEGACY_DRAFT_PREFS_NAME = "com.melvinia.beacon.prefs.draft"

        /**
         * Legacy data keys.
         */
        private const val PREF_APPID = "com.melvinia.beacon.APP_ID"
        private const val PREF_PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
        private const val PREF_PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        private const val PREF_INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"

        private const val PREF_EMAIL = "com.melvinia.beacon.EMAIL"
        private const val PREF_NAME = "com.melvinia.beacon.NAME"
        private const val PREF_JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
        private const val PREF_COMPANY = "com.melvinia.beacon.COMPANY"
        private const val PREF_USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
        private const val PREF_AVATAR = "com.melvinia.beacon.AVATAR"
        private const val PREF_SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"

        private const val PREF_LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
        private const val PREF_BEACON_ID = "com.melvinia.beacon.BEACON_ID"
        private const val PREF_CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
        private const val PREF_SHOW_PREFILLED_CUSTOM_FIELDS = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
        private const val PREF_ARTICLE_SUGGESTIONS = "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
        private const val PREF_PREFILLED_FORM = "com.melvinia.beacon.PREFILL_FORM"

        /**
         * Stored JSON depends on these settings. Changing `classDiscriminator` would make values
         * already written unreadable. `ignoreUnknownKeys` lets JSON with extra fields still
         * decode.
         */
        private val jsonConfiguration: JsonBuilder.() -> Unit = {
            // Ignore unknown keys
            ignoreUnknownKeys = true

            // Don't encode fields with default values
            encodeDefaults = false

            // Use compact JSON without extra whitespace
            prettyPrint = false

            // Class discriminator for polymorphic serialization/deserialization
            classDiscriminator = "type"
        }
    }
}
