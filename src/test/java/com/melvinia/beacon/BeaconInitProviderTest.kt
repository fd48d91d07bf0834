/*
 * Checks start-up under Robolectric. Running BeaconInitProvider reads the legacy preferences file,
 * moves each value into the SDK's state and deletes the file. A manifest meta-data flag can turn
 * auto init off, which leaves the SDK uninitialised and makes the provider's data methods throw.
 * Results are read through the public Beacon getters and BeaconCoordinator's state.
 */
package com.melvinia.beacon

import android.content.Context
import android.net.Uri
import androidx.core.os.bundleOf
import app.beacon.session.BeaconCoordinator
import com.melvinia.beacon.internal.domain.model.BeaconArticleSuggestion.BeaconArticleSuggestionArticleId
import com.melvinia.beacon.internal.domain.model.BeaconContactForm
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.ZoneId

/** What a host app gets at start: BeaconInitProvider, the legacy preferences migration, ThreeTen. */
@RunWith(RobolectricTestRunner::class)
class BeaconInitProviderTest {
    @Before
    fun setUp() = resetBeacon()

    @Test
    fun providerInitializesTheSdkAndMigratesTheLegacyPreferences() {
        // All legacy keys share this prefix.
        val key = "com.melvinia.beacon."
        // commit writes the values to the file at once, before the provider runs.
        app.getSharedPreferences("com.melvinia.beacon.prefs", Context.MODE_PRIVATE).edit()
            .putString(key + "BEACON_ID", "legacy-1")
            .putString(key + "EMAIL", "ann@example.com")
            .putString(key + "NAME", "Ann")
            .putString(key + "USER_ATTRIBUTES", """{"plan":"pro"}""")
            .putString(key + "SESSION_ATTRIBUTES", """{"screen":"home"}""")
            .putString(key + "PREFILL_FORM", """{"name":"Ann","message":"It broke","customFieldValues":{"7":"gold"}}""")
            .putString(key + "CONFIG_OVERRIDES", """{"docsEnabled":false}""")
            .putBoolean(key + "SHOW_PREFILLED_CUSTOM_FIELDS", true)
            .putString(key + "ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES", """[{"id":"a-1"}]""")
            .putBoolean(key + "LOGS_ENABLED", true)
            .commit()

        // Running the provider performs the migration.
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)

        assertEquals("legacy-1", Beacon.beaconId())
        assertEquals("ann@example.com", Beacon.email())
        assertEquals(mapOf("plan" to "pro"), BeaconCoordinator.user!!.customerProperties)
        assertEquals(mapOf("screen" to "home"), Beacon.getSessionAttributes())
        val state = BeaconCoordinator.container().beaconState
        // Legacy message becomes the form's text, and the custom field key "7" becomes the integer
        // id 7.
        assertEquals(BeaconContactForm(name = "Ann", text = "It broke", fields = listOf(BeaconContactForm.BeaconCustomField(7, "gold"))), state.contactForm)
        assertFalse(Beacon.docsEnabled())
        assertEquals(true, state.config!!.showPrefilledCustomFields)
        assertEquals(listOf(BeaconArticleSuggestionArticleId("a-1")), state.suggestions)
        assertTrue(Beacon.logsEnabled())
        // The legacy file is gone once its values are moved.
        assertFalse(File(app.dataDir, "shared_prefs/com.melvinia.beacon.prefs.xml").exists())
        // Looking up a named zone checks that ThreeTen time-zone data is usable after start-up.
        assertEquals("Europe/Paris", ZoneId.of("Europe/Paris").id)
    }

    @Test
    fun autoInitCanBeTurnedOffAndTheDataMethodsThrow() {
        // Setting this meta-data flag to false turns automatic init off.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            bundleOf("com.melvinia.beacon.SDKAutoInitialise" to false)
        val provider = Robolectric.setupContentProvider(BeaconInitProvider::class.java)

        // Without init there is no container.
        assertThrows(IllegalStateException::class.java) { BeaconCoordinator.container() }
        // Every data method of the provider throws, whatever its arguments.
        assertThrows(SDKInitException::class.java) { provider.query(Uri.EMPTY, null, null, null, null) }
        assertThrows(SDKInitException::class.java) { provider.insert(Uri.EMPTY, null) }
        assertThrows(SDKInitException::class.java) { provider.update(Uri.EMPTY, null, null, null) }
        assertThrows(SDKInitException::class.java) { provider.delete(Uri.EMPTY, null, null) }
        assertThrows(SDKInitException::class.java) { provider.getType(Uri.EMPTY) }
    }
}
