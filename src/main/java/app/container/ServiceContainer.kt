package app.container

import android.content.Context
import app.filter.EmailValidator
import app.filter.ObjectFilter
import app.device.BeaconIdentityProvider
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
import com.melvinia.beacon.internal.presentation.webview.DefaultWebViewStorageClearer
import com.melvinia.beacon.internal.presentation.webview.WebViewManager
import com.melvinia.beacon.internal.presentation.webview.WebViewStorageClearer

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

    private val beaconState: BeaconState = DefaultBeaconPreferences(appContext)
    private val userPrefs: UserPrefs = SharedDevicePreferences(appContext)

    // Utilities
    private val emailValidator: ObjectFilter = EmailValidator()
    private val sessionAttributeSanitizer: SessionAttributeSanitizer = SessionAttributeSanitizer()
    private val userSanitizer: ResultTransformer = UserSanitizer()
    private val translationSanitizer: TranslationSanitizer = TranslationSanitizer()

    private val remoteSource: PushSubDelegate

    val webViewStorageClearer: WebViewStorageClearer = DefaultWebViewStorageClearer

    init {
        // Runs before any preference is read below, so the fallback and the API config see
        // migrated values.
        LegacyPreferencesMigrator(appContext, beaconState, userPrefs).migrate()

        // Fall back to the host application's package name when none is stored yet
        if (userPrefs.appId.isNullOrBlank()) {
            userPrefs.appId = appContext.packageName
        }

        // Beacon API service and client
        val identityProvider = BeaconIdentityProvider(beaconState, userPrefs)
        // The service is built before the client, which takes it as a dependency. Both read
        // preferences through identityProvider.
        val pushApiService = PushApiServiceFactory.createService(identityProvider)
        val beaconApiClient = BeaconApiClientFactory.create(identityProvider, pushApiService)
        remoteSource = PushSubDelegate(beaconState, userPrefs, beaconApiClient)

        // Runs last, after remoteSource and every other property have been assigned.
        WebViewManager.setWebViewStorageClearer(webViewStorageClearer)
    }

    override fun getBeaconState() = beaconState

    override fun getUserPrefs() = userPrefs

    override fun getEmailValidator() = emailValidator

    override fun getSessionAttributeSanitizer() = sessionAttributeSanitizer

    override fun getUserSanitizer() = userSanitizer

    override fun getTranslationSanitizer() = translationSanitizer

    override fun getRemoteSource() = remoteSource
}
