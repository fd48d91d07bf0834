/*
 * Tests the device features the widget page asks for: the file chooser, JavaScript dialogs and
 * downloads. setUp opens the Beacon and loads the page. Each test then calls the shadow's chrome
 * client, download listener or JavaScript interface directly, and checks what comes back to the
 * page. File picks go through BeaconFilePickerActivity, which starts the system picker for a
 * result and passes the Uri to the page's callback. Blob downloads are saved through a content
 * provider double registered under the MediaStore authority.
 */
package com.melvinia.beacon

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import androidx.appcompat.app.AlertDialog
import com.melvinia.beacon.internal.presentation.filepicker.BeaconFilePickerActivity
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the page asks of the device: files, dialogs and downloads. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingShadow::class])
class WebViewFeaturesTest {
    /**
     * The opened Beacon activity, whose started intents the chooser test reads.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        resetBeacon()
        initBeacon()
        activity = openBeacon().get()
        pageLoaded()
    }

    @Test
    fun fileChooserHandsPickedFilesBackAndNullWhenCancelled() {
        val picked = Uri.parse("content://host.files/report.pdf")
        assertArrayEquals(arrayOf(picked), chooseFile(Activity.RESULT_OK, Intent().setData(picked)))
        assertNull(chooseFile(Activity.RESULT_CANCELED, null))
        // A rotation while the system picker is open keeps the request for the recreated activity.
        assertArrayEquals(arrayOf(picked), chooseFile(Activity.RESULT_OK, Intent().setData(picked), rotate = true))
    }

    private fun chooseFile(resultCode: Int, result: Intent?, rotate: Boolean = false): Array<Uri>? {
        // Starts as an empty array rather than null, so a null answer proves the callback ran for
        // a cancel.
        var answer: Array<Uri>? = arrayOf()
        webShadow.webChromeClient.onShowFileChooser(webView, ValueCallback { answer = it }, null)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(BeaconFilePickerActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(BeaconFilePickerActivity::class.java, intent).setup()
        val systemPicker = shadowOf(controller.get()).nextStartedActivityForResult
        // The started intent wraps an ACTION_OPEN_DOCUMENT intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, systemPicker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // Recreating before the result arrives checks that the pending request survives the new
        // instance.
        if (rotate) controller.recreate()
        // The result goes to the current instance, which after recreate is the new one.
        shadowOf(controller.get()).receiveResult(systemPicker.intent, resultCode, result)
        return answer
    }

    @Test
    fun alertConfirmAndPromptAnswerThePage() {
        val answers = mutableListOf<Any?>()
        val chrome = webShadow.webChromeClient
        chrome.onJsAlert(webView, null, "Saved", JsResult(JsResult.ResultReceiver { answers += it.result }))
        // The alert's receiver adds true when it is confirmed.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val leave = JsResult(JsResult.ResultReceiver { answers += it.result })
        chrome.onJsConfirm(webView, null, "Leave?", leave)
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        // The confirm is checked through the shadow's cancelled flag, and adds nothing to answers.
        assertTrue(shadowOf(leave).wasCancelled())
        // The page's default value "Ann" should show up in the prompt's input.
        chrome.onJsPrompt(webView, null, "Name?", "Ann", JsPromptResult(JsResult.ResultReceiver { answers += (it as JsPromptResult).stringResult }))
        idle()
        val input = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.editText()!!
        assertEquals("Ann", input.text.toString())
        input.setText("Bea")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)

        assertEquals(listOf<Any?>(true, "Bea"), answers)
    }

    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.editText() }

    private fun clickDialogButton(which: Int) {
        // Idling first lets the posted dialog show; idling after runs the work the click posts.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun blobDownloadIsSavedToDownloadsAndOfferedToOpen() {
        // Routes MediaStore insert, update and query calls from the content resolver to the
        // double.
        val downloads = Robolectric.setupContentProvider(DownloadsDouble::class.java, MediaStore.AUTHORITY)
        // A blob URL makes the listener inject a script that reads the blob; 5 is the byte length
        // of "hello".
        webShadow.downloadListener.onDownloadStart("blob:https://widget/abc", "", "", "text/plain", 5)
        assertTrue("var blobUrl = 'blob:https://widget/abc';" in scripts.last())

        // An empty mime type is passed to show the save still works without one.
        pageCalls("onBlobDataReady", Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP), "notes.txt", "")
        // Saving finishes off the main thread, so the test waits for the toast.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("notes.txt downloaded to Downloads", ShadowToast.getTextOfLatestToast())
        val saved = downloads.rows.single()
        assertEquals("hello", String(downloads.files.getValue(saved.first).toByteArray()))
        assertEquals("Download/", saved.second.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        // The row is inserted pending, then updated to IS_PENDING 0 once the bytes are written.
        assertEquals(0, saved.second.getAsInteger(MediaStore.Downloads.IS_PENDING))
        val chooser = shadowOf(app).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to saved.first, view.action to view.data)
    }

    @Test
    fun downloadsThatCannotBeSavedGiveAToast() {
        // Only blob URLs are saved; a normal URL gives just this toast.
        webShadow.downloadListener.onDownloadStart("https://widget/file.pdf", "", "", "application/pdf", 5)
        assertEquals("Regular file downloads not yet supported", ShadowToast.getTextOfLatestToast())

        pageCalls("onBlobDataError", "XHR error")
        assertEquals("Failed to download file", ShadowToast.getTextOfLatestToast())

        // "%%%" is not valid Base64, so decoding fails and the save reports failure.
        pageCalls("onBlobDataReady", "%%%", "notes.txt", "text/plain")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Failed to save file" }
    }

    /** The device's MediaStore downloads table, which Robolectric does not have. */
    class DownloadsDouble : ContentProvider() {
        /**
         * Rows are kept in insert order, each paired with a copy of its values.
         */
        val rows = mutableListOf<Pair<Uri, ContentValues>>()
        val files = mutableMapOf<Uri, ByteArrayOutputStream>()

        override fun onCreate() = true

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Row Uris get a 1-based suffix, so the first insert returns the base Uri plus "/1".
            val row = Uri.withAppendedPath(uri, "${rows.size + 1}")
            rows += row to ContentValues(values)
            files[row] = ByteArrayOutputStream()
            // Makes openOutputStream on the row Uri write into this in-memory buffer.
            shadowOf(context!!.contentResolver).registerOutputStream(row, files.getValue(row))
            return row
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Merges into the first row with that Uri, reports one row, and throws when none
            // matches.
            rows.first { it.first == uri }.second.putAll(values)
            return 1
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Downloads.DISPLAY_NAME)).apply {
                // Ignores the projection and selection and returns only the matching row's display
                // name.
                addRow(arrayOf(rows.first { it.first == uri }.second.getAsString(MediaStore.Downloads.DISPLAY_NAME)))
            }

        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.removeIf { it.first == uri }) 1 else 0

        override fun getType(uri: Uri): String? = null
    }
}
