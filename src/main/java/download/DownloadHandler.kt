package download

import app.text.util.JsEscaper
import app.text.util.Logger
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles file downloads from WebView. Only blob URLs are downloaded.
 *
 * Downloads are saved to public external storage directories so they are accessible to users.
 */
object DownloadHandler {
    /**
     * SupervisorJob keeps one failed save from cancelling the scope, so later saves still launch.
     * The object lives for the whole process, so this scope is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    private fun hasStoragePermission(context: Context): Boolean = (
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED
    )

    /**
     * Injects JavaScript to extract blob data from a blob URL.
     *
     * The JavaScript fetches the blob via XHR, converts it to base64, and returns
     * the result via JavascriptInterface callback.
     *
     * @param webView The WebView to inject JavaScript into
     * @param url The blob URL to extract
     */
    private fun injectBlobScript(
        webView: WebView,
        url: String,
    ) {
        // The URL is escaped before it goes into the single-quoted JS literal. Results come back
        // through the "Android" interface as onBlobDataReady or onBlobDataError. readAsDataURL
        // yields "data:<type>;base64,<payload>", so splitting on the first comma leaves only the
        // payload. Filename and mimeType may arrive as empty strings.
        val js =
            """
            (function() {
                var blobUrl = '${JsEscaper.escape(url)}';

                console.log('BeaconDownload: Fetching blob:', blobUrl);

                // Check if we have cached metadata from the click event
                var cachedMetadata = window.beaconAttachmentMetadata && window.beaconAttachmentMetadata[blobUrl];
                if (cachedMetadata) {
                    console.log('BeaconDownload: Found cached metadata from click tracking');
                    console.log('BeaconDownload: Cached filename:', cachedMetadata.filename);
                    console.log('BeaconDownload: Cached mimeType:', cachedMetadata.mimeType);
                }

                var xhr = new XMLHttpRequest();
                xhr.open('GET', blobUrl, true);
                xhr.responseType = 'blob';
                xhr.onload = function() {
                    if (xhr.status === 200) {
                        var blob = xhr.response;

                        // Priority order for filename:
                        // 1. Cached metadata from click tracking
                        // 2. Blob name property (if it's a File object)
                        var filename = (cachedMetadata && cachedMetadata.filename) || blob.name || '';

                        // Priority order for MIME type:
                        // 1. Cached metadata from click tracking
                        // 2. Blob type property
                        // Note: MIME type detection from filename extension is handled on the Kotlin side
                        var mimeType = (cachedMetadata && cachedMetadata.mimeType) || blob.type || '';

                        console.log('BeaconDownload: Downloading - filename:', filename, 'mimeType:', mimeType, 'size:', blob.size);

                        // Convert blob to base64
                        var reader = new FileReader();
                        reader.onloadend = function() {
                            var base64 = reader.result.split(',')[1];
                            Android.onBlobDataReady(base64, filename || '', mimeType);
                        };
                        reader.readAsDataURL(blob);
                    } else {
                        Android.onBlobDataError('Failed to fetch blob: ' + xhr.status);
                    }
                };
                xhr.onerror = function() {
                    Android.onBlobDataError('XHR error');
                };
                xhr.send();
            })();
            """.trimIndent()

        // The evaluation result is ignored because the data arrives later through the interface
        // callbacks.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Saves file data using Android 10+ MediaStore API.
     *
     * @param context The Android context
     * @param bytes The file content
     * @param fileName The desired file name
     * @param mimeType The MIME type of the file
     * @return The URI of the saved file and its display name; throws on failure
     */
    private fun saveViaMediaStore(
        context: Context,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): Pair<Uri, String> {
        val resolver = context.contentResolver
        val contentValues =
            ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/")
                // IS_PENDING = 1 hides the entry from other apps until the bytes are written and
                // the flag is cleared below.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }

        val uri =
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw IllegalStateException("Failed to create MediaStore entry")

        try {
            // A null stream is turned into an exception, so the catch below deletes the
            // half-created entry.
            resolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(bytes)
                outputStream.flush()
            } ?: throw IllegalStateException("Failed to open output stream")

            // Mark as complete
            contentValues.clear()
            contentValues.put(MediaStore.Downloads.IS_PENDING, 0)
            // Clearing IS_PENDING publishes the entry; it must come after the stream is closed.
            resolver.update(uri, contentValues, null, null)

            // The stored name may differ from the requested one if MediaStore renamed it on a
            // clash, so the name is read back. The requested name is the fallback.
            val displayName = queryDisplayName(resolver, uri)
            Logger.info("DownloadHandler", "File saved successfully")
            return Pair(uri, displayName ?: fileName)
        } catch (e: Exception) {
            // Clean up on failure
            resolver.delete(uri, null, null)
            // Rethrown after cleanup so saveBlobData shows the failure toast.
            throw e
        }
    }

    /**
     * Saves file data to external storage (Android 9 and earlier).
     *
     * Saves to the public Downloads directory.
     *
     * @param context The Android context
     * @param bytes The file content
     * @param fileName The desired file name
     * @param mimeType The MIME type of the file
     * @return The file URI and the saved file name
     */
    private fun saveToExternalDirectory(
        context: Context,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): Pair<Uri, String> {
        val state = Environment.getExternalStorageState()
        if (state != Environment.MEDIA_MOUNTED) {
            throw IllegalStateException("External storage not available: $state")
        }

        // Get the public Downloads directory
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The exists() check comes first because mkdirs() returns false for a directory that
        // already exists.
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            throw IllegalStateException("Failed to create Downloads directory")
        }

        // Handle file name conflicts by adding a number suffix
        var targetFile = File(downloadDir, fileName)
        // The suffix goes before the last dot. "report.pdf" becomes "report (1).pdf", then "report
        // (2).pdf". "archive.tar.gz" becomes "archive.tar (1).gz". "notes" becomes "notes (1)".
        // The search stops after suffix 999.
        if (targetFile.exists()) {
            val nameWithoutExt = fileName.substringBeforeLast(".")
            val ext = if (fileName.contains(".")) ".${fileName.substringAfterLast(".")}" else ""
            var counter = 1
            while (targetFile.exists() && counter < 1000) {
                val newName = if (ext.isNotEmpty()) "$nameWithoutExt ($counter)$ext" else "$fileName ($counter)"
                targetFile = File(downloadDir, newName)
                counter++
            }
        }

        // FileOutputStream truncates any existing file at targetFile.
        FileOutputStream(targetFile).use { outputStream ->
            outputStream.write(bytes)
            outputStream.flush()
        }

        Logger.info("DownloadHandler", "File saved successfully: ${targetFile.absolutePath}")

        // Let the media scanner index the new file
        MediaScannerConnection.scanFile(
            context,
            arrayOf(targetFile.absolutePath),
            arrayOf(mimeType),
        ) { path, uri ->
            onMediaScanCompleted(path, uri)
        }

        // Return Uri.fromFile for external directory
        return Pair(Uri.fromFile(targetFile), targetFile.name)
    }

    /**
     * Queries the display name of a file from its URI.
     *
     * @param resolver The content resolver
     * @param uri The file URI
     * @return The display name, or null if not found
     */
    private fun queryDisplayName(
        resolver: ContentResolver,
        uri: Uri,
    ): String? {
        try {
            resolver
                .query(
                    uri,
                    arrayOf(MediaStore.Downloads.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)
                        if (columnIndex >= 0) {
                            // Returning inside use still closes the cursor.
                            return cursor.getString(columnIndex)
                        }
                    }
                }
        } catch (e: Exception) {
            // Query errors are swallowed and null is returned, so callers fall back to another
            // name.
            Logger.warn("DownloadHandler", "Failed to query DISPLAY_NAME for URI: $uri")
        }
        return null
    }

    /**
     * Guesses MIME type from a filename extension.
     *
     * Lowercases the extension and looks it up with MimeTypeMap.
     * Returns null if the filename is empty, has no extension, or the extension is unknown.
     *
     * @param filename The filename to guess MIME type from
     * @return The guessed MIME type, or null if unknown
     */
    private fun guessMimeType(filename: String): String? {
        // Only the text after the last dot is used, lowercased. "a.TAR.GZ" looks up "gz".
        if (filename.isEmpty() || !filename.contains(".")) return null
        val ext = filename.substringAfterLast(".").lowercase()
        return mimeTypeMap.getMimeTypeFromExtension(ext)
    }

    /**
     * Guesses file extension from MIME type.
     *
     * Delegates to Android's MimeTypeMap.
     *
     * @param mimeType The MIME type
     * @return The file extension (without dot), or null if unknown
     */
    private fun guessExtension(mimeType: String): String? = mimeTypeMap.getExtensionFromMimeType(mimeType)

    /**
     * Opens a downloaded file through the system chooser.
     *
     * File URIs are exposed through a FileProvider so that other apps can read them via
     * ACTION_VIEW; the chooser lets the user pick a compatible viewer.
     *
     * @param context The Android context used to start the implicit intent.
     * @param uri The MediaStore or file URI referencing the saved file.
     * @param mimeType The resolved MIME type to pass to the viewer.
     */
    private fun openDownloadedFile(
        context: Context,
        uri: Uri,
        mimeType: String,
    ) {
        // Nothing is rethrown. A missing viewer or a bad FileProvider authority only logs.
        try {
            // Content URIs are used directly on Android 10+; otherwise the file is exposed through the FileProvider
            val openUri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.scheme == "content") {
                    uri
                } else {
                    // A file URI without a path ends here silently, with no chooser shown.
                    val path = uri.path ?: return
                    FileProvider.getUriForFile(
                        context,
                        context.packageName + ".hs.beacon.attachmentsProvider",
                        File(path),
                    )
                }

            // Get file name for file chooser title
            val fileName =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.scheme == "content") {
                    val resolver = context.contentResolver
                    // Fallback order is the MediaStore display name, then the last path segment,
                    // then "file".
                    queryDisplayName(resolver, uri) ?: uri.lastPathSegment ?: "file"
                } else {
                    uri.lastPathSegment ?: "file"
                }

            Logger.info("DownloadHandler", "Attempting to open file: $fileName, MIME type: $mimeType")

            // Create the base viewing Intent for file chooser
            val viewIntent =
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(openUri, mimeType)
                    // Without this grant the chosen viewer cannot read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

            // Wrap with chooser to let user select which app to open with
            val chooserIntent =
                Intent.createChooser(viewIntent, "Open $fileName").apply {
                    // Needed because the context may not be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

            context.startActivity(chooserIntent)
            Logger.info("DownloadHandler", "File chooser displayed successfully")
        } catch (error: ActivityNotFoundException) {
            Logger.warn("DownloadHandler", "No app found to open this file type: $mimeType")
        } catch (error: Exception) {
            Logger.error("DownloadHandler", error, "Failed to open file")
        }
    }

    /**
     * uri is null when the scan failed. Both values are only logged.
     */
    private fun onMediaScanCompleted(
        path: String,
        uri: Uri?,
    ) {
        Logger.debug("DownloadHandler", "Media scanner completed for: $path")
    }

    /**
     * Handles a download URL from the WebView.
     *
     * For blob URLs, injects JavaScript to extract blob data.
     * For other URLs, shows a toast that they are not supported.
     *
     * @param context The Android context
     * @param webView The WebView to inject JavaScript into (for blob downloads)
     * @param url The download URL
     */
    fun startDownload(
        context: Context,
        webView: WebView,
        url: String,
    ) {
        try {
            Logger.info("DownloadHandler", "Download started")

            // Runtime permission is checked only from M up to, but not including, Q. Below M it is
            // granted at install. From Q the MediaStore path is used instead.
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..<Build.VERSION_CODES.Q) {
                if (!hasStoragePermission(context)) {
                    Logger.warn("DownloadHandler", "Storage permission not granted")
                    Toast
                        .makeText(
                            context,
                            "Storage permission required to download files. Please grant permission in app settings.",
                            Toast.LENGTH_LONG,
                        ).show()
                    return
                }
            }

            when {
                // Only blob: URLs are fetched, inside the page through injected JS. All other
                // schemes get a toast.
                url.startsWith("blob:") -> injectBlobScript(webView, url)
                else -> {
                    // Only blob URLs are handled
                    Toast.makeText(context, "Regular file downloads not yet supported", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Logger.error("DownloadHandler", e, "Failed to download file")
            Toast.makeText(context, "Failed to download file", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Saves blob data to the public external storage Downloads directory.
     *
     * This method is called from the JavaScript interface when blob data is ready.
     *
     * @param base64Data The base64-encoded blob data
     * @param filename The desired filename from the blob's name property (includes extension)
     * @param mimetype The MIME type from the blob
     * @param context The Android context
     */
    fun saveBlobData(
        base64Data: String,
        filename: String,
        mimetype: String,
        context: Context,
    ) {
        // Work starts on Main, the file I/O runs on IO, and UI calls switch back to Main.
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The whole file is decoded into memory. Malformed base64 throws and ends in
                    // the failure toast. The MIME type from the filename extension takes
                    // precedence over the one supplied. "photo.JPG" sent as
                    // "application/octet-stream" is saved as image/jpeg.
                    val bytes = Base64.decode(base64Data, Base64.DEFAULT)

                    // Use MIME type from extension if available, otherwise use provided mimetype
                    val mimeType = guessMimeType(filename) ?: mimetype

                    // Use filename from the blob's name property
                    // If empty, generate a fallback name with appropriate extension
                    val fileName =
                        if (filename.isNotEmpty()) {
                            // Sanitize filename to remove invalid characters
                            filename.replace(Regex("[/\\\\:*?\"<>|]"), "_")
                        } else {
                            // An empty or unknown MIME type gives "bin", for example
                            // "download_1700000000000.bin". A non-empty filename instead keeps its
                            // text with / \ : * ? " < > | replaced by "_".
                            val extension = guessExtension(mimeType) ?: "bin"
                            "download_${System.currentTimeMillis()}.$extension"
                        }

                    // Q and later use MediaStore. Earlier versions write straight into the public
                    // Downloads directory.
                    val (savedUri, savedFileName) =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            saveViaMediaStore(context, bytes, fileName, mimeType)
                        } else {
                            saveToExternalDirectory(context, bytes, fileName, mimeType)
                        }

                    // savedFileName is the name actually stored, which may carry a conflict
                    // suffix.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "$savedFileName downloaded to Downloads", Toast.LENGTH_LONG).show()
                        openDownloadedFile(context, savedUri, mimeType)
                    }
                }
            } catch (e: Exception) {
                // Catches failures from either save path, including the base64 decode.
                Logger.error("DownloadHandler", e, "Failed to save blob data")
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Failed to save file", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Handles blob data extraction failure.
     *
     * @param error The error message
     * @param context The Android context
     */
    fun onBlobExtractionFailed(
        error: String,
        context: Context,
    ) {
        // Receives the text sent by the injected script, such as "XHR error" or "Failed to fetch
        // blob: 404".
        Logger.error("DownloadHandler", "Blob extraction failed: $error")
        Toast.makeText(context, "Failed to download file", Toast.LENGTH_SHORT).show()
    }
}
