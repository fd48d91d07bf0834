package com.melvinia.beacon

import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingShadow::class])
class BeaconActivityTest {
    @Before
    fun setUp() = resetBeacon()

    @Test
    fun opensOnAScreenWithArgs() {
        initBeacon()
        BeaconActivity.open(app, BeaconScreens.ARTICLE_SCREEN, arrayListOf("article-7"))
        val intent = shadowOf(app).nextStartedActivity
        openBeacon(intent)
        pageLoaded()
        println(scripts.joinToString("\n"))
        assertTrue(scripts.any { it.contains("article-7") })
    }
}
