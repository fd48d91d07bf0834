/*
 * Connects a WebView's JavaScript dialogs and file inputs to native Android UI on the host
 * activity. File chooser requests go to BeaconFilePickerCallbacks, with multi-select chosen from
 * the chooser mode. Alert, confirm and prompt calls are each shown as an AlertDialog that settles
 * the JsResult itself. OK confirms the result, and for prompt it passes the typed text. Cancel or
 * dismissing the dialog cancels it. When the activity is already finishing, the result is
 * cancelled at once and no dialog is shown.
 */
package com.melvinia.beacon.internal.presentation.webview

import android.app.Activity
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.melvinia.beacon.internal.presentation.filepicker.BeaconFilePickerCallbacks

class BeaconChromeClient(
    private val hostActivity: Activity
) : WebChromeClient() {
    /**
     * Returning true marks every console message as handled, so the WebView's default console
     * handling is skipped.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return true
    }


    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>?>,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A null params object gives false, so the picker falls back to single selection.
        val allowMultiple =
            fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE

        BeaconFilePickerCallbacks.launch(
            activity = hostActivity,
            callback = filePathCallback,
            allowMultiple = allowMultiple
        )
        // Returning true tells the WebView that filePathCallback will be answered later by the
        // picker.
        return true
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val activity = hostActivity

        // The page's script waits until the JsResult is settled, so cancelling here releases it
        // when no dialog can be shown.
        if (activity.isFinishing) {
            result?.cancel()
            return true
        }

        // The cancel listener settles the result when the dialog is dismissed by back press or an
        // outside tap; without it the script would be left waiting.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                result?.confirm()
            }
            .setOnCancelListener { result?.cancel() }
            .create()
            .show()

        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val activity = hostActivity

        if (activity.isFinishing) {
            result?.cancel()
            return true
        }

        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                result?.confirm()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                result?.cancel()
            }
            .setOnCancelListener { result?.cancel() }
            .create()
            .show()

        return true
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        val activity = hostActivity

        if (activity.isFinishing) {
            result?.cancel()
            return true
        }

        // The field starts with the page's defaultValue, and its current text is read only when OK
        // is tapped.
        val input = EditText(activity).apply { setText(defaultValue) }

        AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                result?.confirm(input.text.toString())
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                result?.cancel()
            }
            .setOnCancelListener { result?.cancel() }
            .create()
            .show()

        return true
    }
}
