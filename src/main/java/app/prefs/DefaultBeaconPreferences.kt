/*
 * Keeps Beacon state in one private SharedPreferences file. Ids and flags are stored directly,
 * while suggestions, contact form, config, user and session attributes are encoded to JSON strings
 * with a shared Json instance. Each setter overwrites its key through the edit extension, and each
 * getter reads the key back, giving null or an empty collection when it is absent. The object
 * getters share a recovery path: a decode failure is logged, the key is removed through the
 * matching clear or reset method, and the empty result is returned, so later reads start clean.
 * clearAll wipes the whole file.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.text.util.Logger
import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.domain.model.BeaconConfig
import com.melvinia.beacon.internal.domain.model.BeaconContactForm
import com.melvinia.beacon.internal.domain.model.BeaconUser
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Default implementation of [BeaconState] using SharedPreferences.
 *
 * @param context Context used to open the preferences - only its applicationContext is used
 */
internal class DefaultBeaconPreferences(
    context: Context
) : BeaconState {
    /**
     * Going through applicationContext ties the preferences to the application rather than to
     * whatever context was passed in. MODE_PRIVATE limits the file to this app.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Every encode and decode here uses this one instance, so data is always read back with the
     * settings it was written with.
     */
    private val json = Json(builderAction = jsonConfiguration)

    override fun setBeaconId(beaconId: String) {
        prefs.edit {
            putString(KEY_BEACON_ID, beaconId)
        }
    }

    override fun getBeaconId(): String? =
        prefs.getString(KEY_BEACON_ID, null)

    override fun setSuggestions(suggestions: List<BeaconArticleSuggestion>) {
        // An empty list is stored as "[]" rather than removing the key, so getSuggestions decodes
        // it to an empty list instead of taking the early return.
        val encoded = json.encodeToString(ListSerializer(BeaconArticleSuggestion.serializer()), suggestions)
        prefs.edit {
            putString(KEY_ARTICLE_SUGGESTIONS, encoded)
        }
    }

    override fun getSuggestions(): List<BeaconArticleSuggestion> {
        // A missing key returns an empty list without calling the decoder.
        val encoded = prefs.getString(KEY_ARTICLE_SUGGESTIONS, null) ?: return emptyList()
        return try {
            json.decodeFromString(ListSerializer(BeaconArticleSuggestion.serializer()), encoded)
        } catch (e: Exception) {
            // Clear corrupted data to prevent repeated deserialization failures
            Logger.error(LOG_TAG, e, "Failed to deserialize article suggestions. Clearing corrupted entry.")
            // With the key removed, the next call takes the early return above instead of logging
            // the same failure again.
            clearSuggestions()
            emptyList()
        }
    }

    override fun clearSuggestions() {
        prefs.edit {
            remove(KEY_ARTICLE_SUGGESTIONS)
        }
    }

    override fun setContactForm(contactForm: BeaconContactForm) {
        val encoded = json.encodeToString(BeaconContactForm.serializer(), contactForm)
        prefs.edit {
            putString(KEY_PREFILLED_CONTACT_FORM, encoded)
        }
    }

    override fun getContactForm(): BeaconContactForm? {
        val encoded = prefs.getString(KEY_PREFILLED_CONTACT_FORM, null) ?: return null

        return try {
            // Decoding with the nullable serializer lets a stored JSON null literal come back as
            // null instead of throwing.
            json.decodeFromString(BeaconContactForm.serializer().nullable, encoded)
        } catch (e: Exception) {
            // Clear corrupted data to prevent repeated deserialization failures
            Logger.error(LOG_TAG, e, "Failed to deserialize prefilled form. Clearing corrupted entry.")
            resetContactForm()
            null
        }
    }

    override fun resetContactForm() {
        prefs.edit {
            remove(KEY_PREFILLED_CONTACT_FORM)
        }
    }

    override fun setConfig(config: BeaconConfig) {
        val encoded = json.encodeToString(BeaconConfig.serializer(), config)
        prefs.edit {
            putString(KEY_CONFIG, encoded)
        }
    }

    override fun getConfig(): BeaconConfig? {
        val encoded = prefs.getString(KEY_CONFIG, null) ?: return null
        return try {
            // Uses the same nullable decoding as getContactForm, so a stored null literal yields
            // null rather than an exception.
            json.decodeFromString(BeaconConfig.serializer().nullable, encoded)
        } catch (e: Exception) {
            Logger.error(LOG_TAG, e, "Failed to deserialize config. Clearing corrupted entry.")
            clearConfig()
            null
        }
    }

    /**
     * Has no override modifier, unlike most members here. getConfig calls it when decoding fails.
     */
    fun clearConfig() {
        prefs.edit {
            remove(KEY_CONFIG)
        }
    }

    override fun setUser(user: BeaconUser) {
        val encoded = json.encodeToString(BeaconUser.serializer(), user)
        prefs.edit {
            putString(KEY_USER, encoded)
        }
    }

    override fun getUser(): BeaconUser? {
        val encoded = prefs.getString(KEY_USER, null) ?: return null
        return try {
            json.decodeFromString(BeaconUser.serializer().nullable, encoded)
        } catch (e: Exception) {
            Logger.error(LOG_TAG, e, "Failed to deserialize user. Clearing corrupted entry.")
            // Only the user key is removed on failure. Ids, flags and other objects stay in place.
            clearUserData()
            null
        }
    }

    override fun clearUserData() {
        prefs.edit {
            remove(KEY_USER)
        }
    }

    /**
     * Removes every key in this file, including the logs flag, the config and the visibility flag.
     */
    override fun clearAll() {
        prefs.edit {
            // clear() runs inside the same edit, so every key of this file goes in one write.
            // Afterwards the getters return their defaults: null ids, empty lists and maps, null
            // objects and false flags.
            clear()
        }
    }

    override fun setLogsEnabled(enabled: Boolean) {
        prefs.edit {
            putBoolean(KEY_LOGS_ENABLED, enabled)
        }
    }

    /**
     * Returns false until `setLogsEnabled` has been called.
     */
    override fun isLogsEnabled(): Boolean =
        prefs.getBoolean(KEY_LOGS_ENABLED, DEFAULT_LOGS_ENABLED)

    override fun setActiveChatId(chatId: String) {
        prefs.edit {
            putString(KEY_ACTIVE_CHAT_ID, chatId)
        }
    }

    override fun getActiveChatId(): String? =
        prefs.getString(KEY_ACTIVE_CHAT_ID, null)

    /**
     * Removes only the value written by `setActiveChatId`. Session attributes are removed by
     * `clearSessionAttributes`.
     */
    override fun clearActiveChatId() {
        prefs.edit {
            remove(KEY_ACTIVE_CHAT_ID)
        }
    }

    override fun setBeaconVisible(visible: Boolean) {
        prefs.edit {
            putBoolean(KEY_BEACON_VISIBLE, visible)
        }
    }

    /**
     * Defaults to false when the flag was never set or after clearAll.
     */
    override fun isBeaconVisible(): Boolean =
        prefs.getBoolean(KEY_BEACON_VISIBLE, false)

    override fun setSessionAttributes(attributes: Map<String, String>) {
        // Stored as a JSON object. For example, mapOf("plan" to "pro") is written as
        // {"plan":"pro"}, and an empty map as {}.
        val encoded = json.encodeToString(MapSerializer(String.serializer(), String.serializer()), attributes)
        prefs.edit {
            putString(KEY_SESSION_ATTRIBUTES, encoded)
        }
    }

    override fun getSessionAttributes(): Map<String, String> {
        val encoded = prefs.getString(KEY_SESSION_ATTRIBUTES, null) ?: return emptyMap()
        return try {
            // Values must be JSON strings. A stored number or nested object fails here and
            // triggers the clear below.
            json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), encoded)
        } catch (e: Exception) {
            Logger.error(LOG_TAG, e, "Failed to deserialize session attributes. Clearing corrupted entry.")
            clearSessionAttributes()
            emptyMap()
        }
    }

    /**
     * Removes the stored session attributes.
     */
    fun clearSessionAttributes() {
        // Has no override modifier, like clearConfig. getSessionAttributes calls it after a decode
        // failure.
        prefs.edit {
            remove(KEY_SESSION_ATTRIBUTES)
        }
    }

    companion object {
        private const val PREFS_NAME = "com.melvinia.beacon.beaconPrefs"

        private const val LOG_TAG = "DefaultBeaconPreferences"

        private const val KEY_BEACON_ID = "beacon_id"
        private const val KEY_ARTICLE_SUGGESTIONS = "article_suggestions"
        private const val KEY_PREFILLED_CONTACT_FORM = "prefilled_contact_form"
        private const val KEY_CONFIG = "config"
        private const val KEY_USER = "user"

        private const val KEY_LOGS_ENABLED = "logs_enabled"
        /**
         * This is the value isLogsEnabled returns while the key is absent, including after
         * clearAll.
         */
        private const val DEFAULT_LOGS_ENABLED = false

        private const val KEY_ACTIVE_CHAT_ID = "active_chat_id"
        private const val KEY_SESSION_ATTRIBUTES = "session_attributes"

        private const val KEY_BEACON_VISIBLE = "beacon_visible"

        /**
         * Applied once when json is built. Changing these settings also changes how data that is
         * already stored is read. For example, with ignoreUnknownKeys off, stored JSON carrying a
         * field the model no longer has would fail to decode, and the getters would then delete
         * that entry.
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
