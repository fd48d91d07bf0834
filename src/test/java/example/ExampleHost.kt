/*
 * Drives a host scenario taken from system properties. It builds and identifies the Beacon, reads
 * the screen name and comma-separated args, and opens the sheet. It prints the sheet state before
 * and after playing the page's load and ready call, then prints the scripts the SDK ran on the
 * page. An unknown screen name makes valueOf throw IllegalArgumentException before anything opens.
 */
package example

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ScriptRecordingShadow
import com.melvinia.beacon.app
import com.melvinia.beacon.idle
import com.melvinia.beacon.isShowing
import com.melvinia.beacon.openBeacon
import com.melvinia.beacon.pageCalls
import com.melvinia.beacon.pageLoaded
import com.melvinia.beacon.scripts
import com.melvinia.beacon.sheetOf
import com.melvinia.beacon.webShadow
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * An example host app, run under Robolectric (the host here):
 *
 *     mvn -q test -Dtest=ExampleHost -Dscreen=ARTICLE_SCREEN -Dargs=article-7
 *
 * It builds the Beacon, identifies a user, opens BeaconActivity on the screen named on the command
 * line (DEFAULT when none) and prints what a person would see. The widget page is outside this
 * project: the example plays its part, loading and then saying that the widget is ready.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingShadow::class])
class ExampleHost {
    @Test
    fun run() {
        Beacon.Builder().withBeaconId("example-beacon").withContext(app).build()
        Beacon.identify("ann@example.com", "Ann")
        val screen = BeaconScreens.valueOf(System.getProperty("screen", "DEFAULT"))
        // Splitting an empty string gives one empty item, which is filtered out; "a,,b" gives [a,
        // b].
        val args = System.getProperty("args", "").split(",").filter { it.isNotBlank() }
        // ifEmpty prints nothing for no args, rather than "[]".
        println("Opening the Beacon on $screen ${args.ifEmpty { "" }}")

        val sheet = sheetOf(openBeacon(screen, ArrayList(args)).get())!!
        // Called before and after the page is ready, so the printed lines show the loading view
        // giving way.
        fun describe() = println("Sheet showing: ${sheet.dialog!!.isShowing}, loading: ${sheet.isShowing(R.id.loading_view)}")
        describe()
        println("Page: ${webShadow.lastLoadedUrl}")

        pageLoaded()
        pageCalls("onReady")
        idle()
        println("Scripts run on the page:")
        scripts.forEach { println("  $it") }
        describe()
    }
}
