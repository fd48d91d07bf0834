/*
 * Builds JavaScript call text for a web page from typed commands. Each subclass fixes a command
 * name, a call form and an argument array. toScript turns the non-null arguments into JS literals
 * and emits either Beacon('name', args) or a bare name(args) call. Strings are escaped through
 * JsEscaper, and maps and lists become object and array literals recursively. Prefill overrides
 * toScript to read attachment URIs through the ContentResolver, limit their count and size, and
 * base64-encode them into window.beaconCreateFileFromBase64 calls that fill in the prefill object.
 */
package beacon.command

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import app.text.util.JsEscaper
import app.text.util.Logger
import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.domain.model.BeaconContactForm
import com.melvinia.beacon.internal.domain.model.BeaconRoute
import com.melvinia.beacon.internal.domain.model.BeaconUser
import java.io.ByteArrayOutputStream

/**
 * The args array is built when a subclass is constructed, so values derived from a subclass
 * property, such as Suggest's mapped list, are fixed at that point.
 */
internal sealed class BeaconCommand(
    private val commandName: String,
    private val type: CommandType,
    private val args: Array<out Any?>
) {

    /**
     * JS_FUNCTION form, so beaconId "b1" and deviceId "d1" produce initBeacon('b1', 'd1'); after
     * escaping, with no Beacon wrapper.
     */
    internal data class Init(
        val beaconId: String,
        val deviceId: String
    ) : BeaconCommand(
        commandName = "initBeacon",
        type = CommandType.JS_FUNCTION,
        args = arrayOf(beaconId, deviceId)
    )

    /**
     * The whole list is one argument, so it renders as a single JS array in which quoted ids and
     * {'url':…,'text':…} objects can mix.
     */
    internal data class Suggest(
        val suggestions: List<BeaconArticleSuggestion>
    ) : BeaconCommand(
        commandName = "suggest",
        type = CommandType.BEACON,
        args = arrayOf(suggestions.map { it.toJsValue() })
    )

    internal data class Search(val query: String) : BeaconCommand(
        commandName = "search",
        type = CommandType.BEACON,
        args = arrayOf(query)
    )

    internal data class AskQuestion(val question: String) : BeaconCommand(
        commandName = "ask-question",
        type = CommandType.BEACON,
        args = arrayOf(question)
    )

    internal data class Prefill(
        val params: Map<String, Any?>
    ) : BeaconCommand(
        commandName = "prefill",
        type = CommandType.BEACON,
        args = arrayOf(params)
    ) {

        // The attachment path runs only when there is at least one String attachment and a context
        // to read it with. Otherwise the default path formats the attachments list as plain quoted
        // strings inside the map.
        override fun toScript(context: Context?): String {
            val attachmentUris = attachments()
            if (attachmentUris.isNotEmpty() && context != null) {
                return buildScriptWithAttachments(context)
            }
            return super.toScript(context)
        }

        // Returns empty when the key is missing or the value is not a List, and silently drops
        // non-String entries. It is called both here and in buildScriptWithAttachments.
        private fun attachments(): List<String> {
            val rawAttachments = params["attachments"] ?: return emptyList()
            val list = rawAttachments as? List<*> ?: return emptyList()
            return list.filterIsInstance<String>()
        }

        // Builds a self-invoking script that turns the attachments into files before prefilling the form
        private fun buildScriptWithAttachments(context: Context): String {
            // The raw URI strings are left out of the literal because formData.attachments is
            // reassigned to the built file array inside the script.
            val prefillMap = params.filterKeys { it != "attachments" }
            val prefillJson = formatMap(prefillMap)

            val fileValuesBuilder = StringBuilder()
            fileValuesBuilder.append("[")

            // The cap is applied before conversion, so extra URIs are never opened. A URI that
            // throws or returns null is dropped, so the array can hold fewer files than were
            // passed.
            val attachmentScripts = attachments()
                .take(BeaconContactForm.MAX_ATTACHMENTS)
                .mapNotNull { attachmentString ->
                    try {
                        attachmentToDataUri(attachmentString, context)
                    } catch (e: Exception) {
                        Logger.debug(TAG, "Failed to convert attachment")
                        null
                    }
                }

            fileValuesBuilder.append(attachmentScripts.joinToString(","))
            // Removes entries for which beaconCreateFileFromBase64 yields null when the page runs
            // the script.
            fileValuesBuilder.append("].filter(function(f){return f!==null;})")

            // With prefill {'name':'A'} and one file, this yields (function(){var
            // formData={'name':'A'};var
            // attachments=[window.beaconCreateFileFromBase64(…)].filter(…);formData.attachments=attachments;return
            // formData;})().
            val aggregateScript = buildString {
                append("(function(){")
                append("var formData=$prefillJson;")
                append("var attachments=")
                append(fileValuesBuilder.toString())
                append(";")
                append("formData.attachments=attachments;")
                append("return formData;")
                append("})()")
            }

            // The self-invoking function is an expression, so the object it returns becomes the
            // prefill argument.
            return "Beacon('prefill', $aggregateScript);"
        }

        // Returns the text of a JS call expression, not a data URI itself. It returns null when
        // the stream cannot be opened, the content is over the size limit, or encoding fails.
        private fun attachmentToDataUri(attachment: String, context: Context): String? {
            val uri = Uri.parse(attachment)
            val contentResolver = context.contentResolver
            val fileName = resolveFileName(uri, contentResolver) ?: "attachment"

            // Size is counted by reading its own stream, stopping once past the limit, and a second
            // stream is opened below for the content. A null stream here rejects the attachment.
            val size = contentResolver.openInputStream(uri)
                ?.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    // Reading stops as soon as total passes the limit, so an oversized source is
                    // never read to the end. A source of exactly the limit reads to EOF and
                    // passes, because the later check uses strictly greater.
                    while (total <= BeaconContactForm.MAX_ATTACHMENT_SIZE_BYTES) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                    }
                    total
                }
            if (size == null) {
                Logger.debug(TAG, "Failed to open attachment for size check")
                return null
            }
            if (size > BeaconContactForm.MAX_ATTACHMENT_SIZE_BYTES) {
                Logger.debug(TAG, "Attachment exceeds size limit")
                return null
            }

            // The MIME type comes first from the resolver, then from the file name's extension,
            // then falls back to application/octet-stream. A name with no dot looks up an empty
            // extension.
            val mimeType = contentResolver.getType(uri) ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substringAfterLast('.', "")) ?: "application/octet-stream"

            val base64 = contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                // The inner use closes the Base64OutputStream before output is read, which writes
                // the final encoded bytes and padding. NO_WRAP keeps the result on one line inside
                // the JS string.
                android.util.Base64OutputStream(output, android.util.Base64.NO_WRAP).use { base64Stream ->
                    input.copyTo(base64Stream)
                }
                output.toString(Charsets.UTF_8.name())
            } ?: run {
                Logger.debug(TAG, "Failed to encode attachment to base64")
                return null
            }

            // Each value is escaped because it is placed inside a single-quoted JS string literal.
            return "window.beaconCreateFileFromBase64('" + JsEscaper.escape(base64) + "','" + JsEscaper.escape(fileName) + "','" + JsEscaper.escape(mimeType) + "')"
        }

        private fun resolveFileName(uri: Uri, contentResolver: ContentResolver): String? {
            // Takes the DISPLAY_NAME of the first row when the column exists. If there is no
            // cursor, no row or no column, it falls back to the URI's last path segment, which may
            // be null.
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) {
                        return cursor.getString(index)
                    }
                }
            }
            return uri.lastPathSegment
        }

        companion object {
            private const val TAG = "BeaconCommand.Prefill"
        }
    }

    internal data class Identify(val user: BeaconUser) : BeaconCommand(
        commandName = "identify",
        type = CommandType.BEACON,
        args = arrayOf(user.toMap())
    )

    internal data class SessionData(val params: Map<String, Any?>) : BeaconCommand(
        commandName = "session-data",
        type = CommandType.BEACON,
        args = arrayOf(params)
    )

    /**
     * A null params is removed by filterNotNull in toScript, so the output is Beacon('logout');
     * rather than a call with null.
     */
    internal data class Logout(val params: Map<String, Any?>?) : BeaconCommand(
        commandName = "logout",
        type = CommandType.BEACON,
        args = arrayOf(params)
    )

    internal data class Config(val params: Map<String, Any?>) : BeaconCommand(
        commandName = "config",
        type = CommandType.BEACON,
        args = arrayOf(params)
    )

    /**
     * Only the route's path string is sent as the argument.
     */
    internal data class Navigate(val route: BeaconRoute) : BeaconCommand(
        commandName = "navigate",
        type = CommandType.BEACON,
        args = arrayOf(route.path)
    )

    /**
     * Because null arguments are removed rather than passed, leaving options null gives
     * Beacon('article', 'id'); with no second argument.
     */
    internal data class OpenArticle(
        val articleId: String,
        val options: Map<String, Any?>? = null
    ) : BeaconCommand(
        commandName = "article",
        type = CommandType.BEACON,
        args = arrayOf(articleId, options)
    )

    internal data object NavigateBack : BeaconCommand(
        commandName = "navigateBack",
        type = CommandType.JS_FUNCTION,
        args = emptyArray()
    )

    internal data object Open : BeaconCommand(
        commandName = "open",
        type = CommandType.BEACON,
        args = emptyArray()
    )

    internal data object Close : BeaconCommand(
        commandName = "close",
        type = CommandType.BEACON,
        args = emptyArray()
    )

    internal data object Reset : BeaconCommand(
        commandName = "reset",
        type = CommandType.BEACON,
        args = emptyArray()
    )

    /**
     * BEACON passes commandName as a quoted first argument to Beacon. JS_FUNCTION uses
     * commandName, unquoted, as the function being called.
     */
    enum class CommandType {
        BEACON,
        JS_FUNCTION
    }

    /**
     * Only this top-level formatter expands Array values. An array nested inside a map or list
     * reaches formatValue's else branch and becomes quoted toString text.
     */
    @Suppress("ComplexMethod")
    private fun formatArg(value: Any?): String {
        return when (value) {
            null -> "null"
            is String -> "'${JsEscaper.escape(value)}'"
            is Number, is Boolean -> value.toString()
            is Map<*, *> -> formatMap(value)
            is List<*> -> formatList(value)
            is Array<*> -> formatList(value.toList())
            else -> "'${JsEscaper.escape(value.toString())}'"
        }
    }

    private fun formatValue(value: Any?): String {
        return when (value) {
            null -> "null"
            is String -> "'${JsEscaper.escape(value)}'"
            is Number, is Boolean -> value.toString()
            is Map<*, *> -> formatMap(value)
            is List<*> -> formatList(value)
            else -> "'${JsEscaper.escape(value.toString())}'"
        }
    }

    private fun formatList(list: List<*>): String {
        val entries = list.joinToString(", ") { formatValue(it) }
        return "[$entries]"
    }

    @Suppress("ComplexMethod")
    protected fun formatMap(map: Map<*, *>): String {
        val entries = map.entries.joinToString(", ") { (key, value) ->
            val formattedKey = "'${JsEscaper.escape(key.toString())}'"
            val formattedValue = formatValue(value)
            "$formattedKey:$formattedValue"
        }
        return "{$entries}"
    }

    open fun toScript(context: Context?): String {
        // When every argument is null, jsArgs is empty and the branches below fall back to the
        // no-argument call form.
        val jsArgs = args.filterNotNull().joinToString(", ") { formatArg(it) }
        return when (type) {
            CommandType.BEACON ->
                if (jsArgs.isNotBlank()) {
                    "Beacon('$commandName', $jsArgs);"
                } else {
                    "Beacon('$commandName');"
                }
            CommandType.JS_FUNCTION ->
                if (jsArgs.isNotBlank()) {
                    "$commandName($jsArgs);"
                } else {
                    "$commandName();"
                }
        }
    }
}

/**
 * An id suggestion passes its id as is, which formats as a quoted string. A custom URL becomes a
 * map that formatMap renders as an object with url and text keys.
 */
private fun BeaconArticleSuggestion.toJsValue(): Any {
    return when (this) {
        is BeaconArticleSuggestion.BeaconArticleSuggestionArticleId -> id
        is BeaconArticleSuggestion.BeaconArticleSuggestionCustomUrl -> mapOf(
            "url" to url,
            "text" to text
        )
    }
}
