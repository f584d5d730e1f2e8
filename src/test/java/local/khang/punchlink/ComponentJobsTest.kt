package local.khang.punchlink

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
class ComponentJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun setUp() = fresh()

    @After fun tearDown() = closeOpened()

    /** Starts the service that OverlayService.sync asked for, as Android does. */
    private fun startSynced(): ServiceController<OverlayService> {
        OverlayService.sync(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
            .also { AutoCloseable { it.destroy() }.closedAfterTest() }
    }

    private fun windows(context: Context): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views

    private fun nodes(view: View): List<SemanticsNode> {
        looper.idle()
        rule.mainClock.advanceTimeBy(1_000) // the island's recomposer runs on the test's clock
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all.add(node); node.children.forEach(::walk) }
        walk(((view as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
        return all
    }

    private fun described(view: View, text: String) = nodes(view).firstOrNull {
        it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d.contains(text) } == true
    }

    private fun tap(view: View, text: String) {
        val node = nodes(view).first {
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true ||
                it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test fun floatingIsland() {
        ShadowSettings.setCanDrawOverlays(true)
        IslandPrefs.setOverlay(app, true)
        val controller = startSynced()
        val service = controller.get()
        val island = windows(service).single()
        val params = island.layoutParams as WindowManager.LayoutParams
        val density = app.resources.displayMetrics.density
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertEquals((OverlayLayout.from(app).top * density).roundToInt(), params.y)
        assertEquals((OverlayLayout.from(app).closedWidth * density).roundToInt(), params.width)
        assertTrue(OverlayService.visibleToUser)

        LinkState.waiting = listOf(Offer("1", "report.pdf", 10), Offer("2", "photo.jpg", 20))
        assertTrue(described(island, "2 files waiting on your Mac") != null)
        val before = OverlayService.touches
        tap(island, "PunchLink island")
        assertEquals(before + 1, OverlayService.touches)
        assertTrue(OverlayService.lastTouch.isNotEmpty())
        tap(island, "Save to…")
        assertEquals(DownloadActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        tap(island, "PunchLink island")
        tap(island, "Open PunchLink")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        OverlayService.setSuppressed(true)
        assertFalse(OverlayService.visibleToUser)
        assertEquals(View.GONE, island.visibility)
        OverlayService.setSuppressed(false)
        assertTrue(OverlayService.visibleToUser)

        val accessibility = Robolectric.buildService(IslandAccessibilityService::class.java).create().get()
        IslandAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }
            .invoke(accessibility)
        val overlay = windows(accessibility).single().layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, overlay.type)
        accessibility.onUnbind(null)
        val again = windows(service).single().layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, again.type)

        val turnOff = shadowOf(service).lastForegroundNotification.actions.single { it.title == "Turn off" }
        turnOff.actionIntent.send()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertFalse(IslandPrefs.overlay(app))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(emptyList<View>(), windows(service))
    }

    @Test fun notifiesWhatIsNewOnTheMac() {
        pairWithMac()
        Mac.offer("new.pdf", "pdf".toByteArray())
        Mac.clipboard = "first"
        IslandPrefs.setNotifyNew(app, true)
        val controller = startSynced()
        await { MacWatcher.status?.endsWith("OK, 1 file(s) waiting on the Mac") == true }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val files = nm.getNotification(4)
        assertEquals("new.pdf", files.extras.getString("android.text"))
        val get = shadowOf(files.contentIntent).savedIntent
        assertEquals(DownloadActivity::class.java.name, get.component!!.className)
        assertEquals(ACTION_GET, get.action)
        assertNull(nm.getNotification(5))

        Mac.clipboard = "second"
        looper.idleFor(Duration.ofSeconds(5))
        await { nm.getNotification(5) != null }
        val copy = nm.getNotification(5)
        assertEquals("New copy on your Mac", copy.extras.getString("android.title"))
        assertEquals(CopyActivity::class.java.name, shadowOf(copy.actions.single { it.title == "Copy" }.actionIntent).savedIntent.component!!.className)

        IslandPrefs.setNotifyNew(app, false)
        OverlayService.sync(app)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertNull(MacWatcher.status)
    }

    @Test fun copyFromMac() {
        pairWithMac()
        Mac.clipboard = "copied text"
        val copy = Robolectric.buildActivity(CopyActivity::class.java, Intent(app, CopyActivity::class.java).setAction(ACTION_GET_TEXT)).setup()
        await { copy.get().isFinishing }
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("copied text", clipboard.primaryClip!!.getItemAt(0).text)

        Mac.clipboard = "through the app"
        launch(Intent(ACTION_GET_TEXT))
        await { clipboard.primaryClip!!.getItemAt(0).text == "through the app" }

        LinkState.pair(app, null)
        val failed = Robolectric.buildActivity(CopyActivity::class.java, Intent(app, CopyActivity::class.java)).setup()
        await { failed.get().isFinishing }
        assertEquals("Pair with your Mac first.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun downloadFromNotification() {
        val intent = Intent(app, DownloadActivity::class.java).setAction(ACTION_GET)
        ActivityScenario.launch<DownloadActivity>(intent).closedAfterTest().use {
            rule.awaitText("Pair with your Mac first.")
        }
        pairWithMac()
        ActivityScenario.launch<DownloadActivity>(intent).closedAfterTest().use {
            rule.awaitText("Nothing is waiting on your Mac.")
        }
        Mac.offer("x.bin", ByteArray(700_000) { 1 })
        Mac.offer("y.bin", ByteArray(10) { 2 })
        val scenario = ActivityScenario.launch<DownloadActivity>(intent).closedAfterTest()
        rule.awaitText("y.bin")
        rule.onNodeWithText("y.bin", substring = true).performClick()
        rule.onNodeWithText("Save").performClick()
        await { LinkState.message == "Saved 1 file(s) to Download/PunchLink." }
        rule.onNodeWithText("Saved 1 file(s) to Download/PunchLink.").assertExists()
        assertEquals(700_000, downloaded("x.bin")!!.size)
        assertNull(downloaded("y.bin"))
        assertEquals(listOf("y.bin"), Mac.offered())
        rule.onNodeWithText("Close").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun relayRoomMatchesTheMac() = RelayKeys.selfCheck()
}
