package app.container

import android.content.Context
import app.filter.EmailValidator
import app.filter.ObjectFilter
import app.network.ApiConfigProvider
import app.prefs.BeaconState
import app.prefs.DefaultBeaconPreferences
import app.prefs.LegacyPreferencesMigrator
import app.prefs.SharedDevicePreferences
import app.prefs.UserPrefs
import app.push.PushSubDelegate
import app.transform.ResultTransformer
import app.transform.SessionAttributeSanitizer
import app.transform.TranslationSanitizer
import app.transform.UserSanitizer
import beacon.push.BeaconApiClientFactory
import beacon.push.PushApiServiceFactory
import com.melvinia.beacon.internal.presentation.webview.c
import com.melvinia.beacon.internal.presentation.webview.d
import com.melvinia.beacon.internal.presentation.webview.e

/**
 * Minimal DI container holding shared instances.
 *
 * All services are created eagerly, in a fixed order, when the container is constructed.
 */
internal class ServiceContainer(context: Context) : AppComponents {

    /**
     * Only the application context is kept, so an Activity passed in is not held by the container.
     */
    private val appContext = context.applicationContext

    override val beaconState: BeaconState = DefaultBeaconPreferences(appContext)
    override val userPrefs: UserPrefs = SharedDevicePreferences(appContext)

    // Utilities
    override val filter: ObjectFilter = EmailValidator()
    override val resultTransformer: SessionAttributeSanitizer = SessionAttributeSanitizer()
    override val loggingTransformer: ResultTransformer = UserSanitizer()
    override val configTransformer: TranslationSanitizer = TranslationSanitizer()

    override val remoteSource: PushSubDelegate

    val webViewStorageClearer: e = d

    init {
        // Runs before any preference is read below, so the fallback and the API config see
        // migrated values.
        LegacyPreferencesMigrator(appContext, beaconState, userPrefs).migrate()

        // Fall back to the host application's package name when none is stored yet
        if (userPrefs.packageName.isNullOrBlank()) {
            userPrefs.packageName = appContext.packageName
        }

        // Beacon API service and client
        val apiConfig = ApiConfigProvider(beaconState, userPrefs)
        // The service is built before the client, which takes it as a dependency. Both read
        // preferences through apiConfig.
        val pushApiService = PushApiServiceFactory.createService(apiConfig)
        val beaconApiClient = BeaconApiClientFactory.create(apiConfig, pushApiService)
        remoteSource = PushSubDelegate(beaconState, userPrefs, beaconApiClient)

        // Runs last, after remoteSource and every other property have been assigned.
        c.a(webViewStorageClearer)
    }
}
