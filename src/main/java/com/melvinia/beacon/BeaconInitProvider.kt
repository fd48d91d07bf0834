/*
 * A content provider that the system creates at app start-up and that sets up the Beacon SDK with
 * the application Context. onCreate reads a manifest meta-data flag to decide whether to run the
 * dependency set-up through BeaconHolder's delegate. It then sets up ThreeTen time zone data
 * whether or not that set-up ran. Every data method throws SDKInitException, whose constructor
 * logs its message as a banner.
 */
package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import app.beacon.session.BeaconHolder
import app.session.initDependencies
import app.text.util.Logger
import com.jakewharton.threetenabp.AndroidThreeTen

/**
 * Content provider that initialises the Beacon SDK with the application Context at start-up,
 * unless auto-initialisation is turned off through the manifest meta-data.
 */
internal class BeaconInitProvider : ContentProvider() {

    private fun shouldAutoInit(context: Context): Boolean {
        return readAutoInitFlag(context)
    }

    /**
     * Reads the app's own meta-data. A missing bundle, a missing key or a NameNotFoundException
     * all give true, so auto-initialisation is on unless the flag is explicitly set to false.
     */
    private fun readAutoInitFlag(context: Context): Boolean {
        return try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )

            ai.metaData?.getBoolean(
                "com.melvinia.beacon.SDKAutoInitialise", true
            ) ?: true
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.error(
                tag = TAG,
                throwable = e,
                message = "Error finding the meta data key com.melvinia.beacon.SDKAutoInitialise, defaulting to false" +
                        " - auto initializing the Beacon SDK"
            )
            return true
        }
    }

    /**
     * Initialises the SDK when auto-initialisation is enabled and sets up the ThreeTen time zone data.
     *
     * @return always true.
     */
    override fun onCreate(): Boolean {
        // A null context skips everything, and onCreate still reports success. The !! throws if
        // the application context is null.
        context?.let { providerContext ->
            val appContext = providerContext.applicationContext!!
            if (shouldAutoInit(appContext)) {
                BeaconHolder.getDelegate()
                    .initDependencies(appContext)
            }

            // Runs even when auto-initialisation is off, so the time zone data is always ready.
            AndroidThreeTen.init(appContext)
        }
        return true
    }

    /**
     * The provider serves no data, so insert, query, update, delete and getType all throw rather
     * than return results.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        throw SDKInitException(
                "Don't use this method, " +
                "this Provider is to initialize the Beacon with Context")
    }

    override fun query(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?): Cursor {
        throw SDKInitException(
                "Don't use this method, " +
                "this Provider is to initialize the Beacon with Context")
    }

    override fun update(
            uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw SDKInitException(
                "Don't use this method, " +
                "this Provider is to initialize the Beacon with Context")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw SDKInitException(
                "Don't use this method, " +
                "this Provider is to initialize the Beacon with Context")
    }

    override fun getType(uri: Uri): String {
        throw SDKInitException(
                "Don't use this method, " +
                "this Provider is to initialize the Beacon with Context")
    }

    companion object {
        private const val TAG = "BeaconInitProvider"
    }
}
