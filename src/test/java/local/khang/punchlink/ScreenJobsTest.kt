/*
 * Drives MainActivity's screens under Robolectric with an empty Compose rule. Each test clicks
 * nodes found by text or content description, then checks what the screen shows and what reached
 * preferences, the clipboard, started activities or started services. fresh() before each test and
 * closeOpened() after it reset the Mac folder and LinkState and close every launched scenario, so
 * no test sees another's state. Tests that need a paired phone call pairWithMac() before or after
 * launch().
 */
package local.khang.punchlink

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class ScreenJobsTest {
    /**
     * An empty rule starts no activity; each test calls launch(), and node lookups search whatever
     * activity that opened.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Matches every node that accepts SetProgress, that is every slider; tests pick one by index
     * in tree order, so a slider added above shifts those indices.
     */
    private val sliders = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    /**
     * Also closes anything an earlier test left open before resetting state.
     */
    @Before fun setUp() = fresh()

    @After fun tearDown() = closeOpened()

    /**
     * The settings entry has no visible text, only this content description.
     */
    private fun openSettings() = rule.onNodeWithContentDescription("Settings").performClick()

    /**
     * Before pairing the check page only asks for pairing; after pairWithMac it checks the host
     * and port taken from the Mac's link, the Bonjour lookup and the relay, each reported on its
     * own line.
     */
    @Test fun connectionCheck() {
        launch()
        openSettings()
        rule.onNodeWithText("Device health: check both devices").performClick()
        rule.onNodeWithText("Pair with your Mac first.").assertExists()
        pairWithMac()
        rule.onNodeWithText("Run check").performClick()
        // awaitText keeps idling the main looper and polling for up to 30 seconds, because the
        // verdict does not appear within one idle.
        rule.awaitText("Direct connection works.")
        rule.onNodeWithText("${Mac.host}:${Mac.port} · Mac answered").assertExists()
        rule.onNodeWithText("Not found over Bonjour").assertExists()
        rule.onNodeWithText("Relay reachable").assertExists()
        rule.onNodeWithText("Copy result").performScrollTo().performClick()
        // The copied report has one line per result and then the verdict, joined by newlines;
        // contains leaves room for other lines around them.
        val report = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(report.contains("${Mac.host}:${Mac.port}: Mac answered\nBonjour: not found\nRelay: reachable\nVerdict: Direct connection works."))
    }

    @Config(qualifiers = "w411dp-h891dp") // a phone's screen, so the calibrator's buttons are on it
    @Test fun islandPreview() {
        launch()
        // The entry can sit below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText("Dynamic Island").performScrollTo().performClick()
        rule.onNodeWithText("Tap the island to open or close it").assertExists()
        rule.onNodeWithText("Send 1 test update").performClick()
        // After one test update the island shows a 1; tapping it opens the island with the update
        // text, which Collapse hides again.
        rule.onNodeWithText("1").performClick()
        rule.onNodeWithText("Meeting moved to 3 PM, room B").assertExists()
        rule.onNodeWithContentDescription("Collapse").performClick()
        rule.onNodeWithText("Meeting moved to 3 PM, room B").assertDoesNotExist()
        rule.onNodeWithText("Calibrate pill size").performClick()
        // The expected Calibration(1f, 10f, -1f) ties the first + to the first value, the third −
        // to the third and the second slider to the middle value, with the 10.4 set here read back
        // as 10.
        rule.onAllNodesWithText("+")[0].performClick()
        rule.onAllNodesWithText("−")[2].performClick()
        rule.onAllNodes(sliders)[1].performSemanticsAction(SemanticsActions.SetProgress) { it(10.4f) }
        assertEquals(Calibration(1f, 10f, -1f), IslandPrefs.calibration(app))
        // Reset must restore Calibration()'s defaults in the stored preferences, not only on
        // screen.
        rule.onNodeWithText("Reset").performClick()
        assertEquals(Calibration(), IslandPrefs.calibration(app))
        rule.onNodeWithText("Done").performClick()
        // Back returns to the main screen, recognised by its Recent clips section.
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Recent clips").assertExists()
    }

    /**
     * Each toggle is checked where its value is kept: an in-memory flag, a SharedPreferences key
     * or an IslandPrefs getter.
     */
    @Test fun settings() {
        pairWithMac()
        val scenario = launch()
        openSettings()
        rule.onNodeWithText("Use only the cloud relay").performClick()
        assertTrue(LinkProtocol.alwaysCloud)
        assertTrue(app.getSharedPreferences("pairing", 0).getBoolean("alwaysCloud", false))

        rule.onNodeWithText("Show camera island").performClick()
        rule.onNodeWithText("Open settings").performClick()
        // The permission is granted before the activity result is delivered; the asserts below
        // expect the overlay turned on and OverlayService started once that result arrives.
        ShadowSettings.setCanDrawOverlays(true)
        scenario.onActivity {
            val page = shadowOf(it).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.intent.action)
            shadowOf(it).receiveResult(page.intent, Activity.RESULT_OK, null)
        }
        assertTrue(IslandPrefs.overlay(app))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The first slider is the tap area; the 40 set here is expected back unchanged.
        rule.onAllNodes(sliders)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        assertEquals(40f, IslandPrefs.tapArea(app))
        rule.onNodeWithText("Notify when the Mac has something new").performScrollTo().performClick()
        assertTrue(IslandPrefs.notifyNew(app))
        rule.onNodeWithText("Last check: not running.").assertExists()
        rule.onNodeWithText("Put the pill below the status bar").performScrollTo().performClick()
        // One click leaves belowBar false, so this test expects that switch to start on.
        assertFalse(IslandPrefs.belowBar(app))
        rule.onNodeWithText("Hide until something new").performScrollTo().performClick()
        assertTrue(IslandPrefs.hideUntilNew(app))

        // Scrolling to the island heading brings its Set up button into view; onLast takes the
        // last Set up node as the island's.
        rule.onNodeWithText("PunchLink island").performScrollTo()
        rule.onAllNodesWithText("Set up").onLast().performClick()
        rule.onNodeWithText("Accessibility setup").assertExists()
        rule.onNodeWithText("Open Accessibility").performClick()
        // Accessibility settings open with a plain startActivity, not for a result.
        scenario.onActivity {
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
    }

    @Test fun openDownloads() {
        val scenario = launch()
        // Downloads hands off to the system downloads viewer with ACTION_VIEW_DOWNLOADS.
        rule.onNodeWithText("Downloads").performScrollTo().performClick()
        scenario.onActivity {
            assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(it).nextStartedActivity.action)
        }
    }

    @Test fun firstRunAsksForNotificationsOnce() {
        // The first launch is closed at once and the second must still show the prompt, so merely
        // showing it does not mark it answered.
        launch(welcomed = false).close()
        launch(welcomed = false)
        rule.onNodeWithText("Enable notifications").assertExists()
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("Enable notifications").assertDoesNotExist()
        // Removing welcomed brings the prompt back on the next launch, so that key alone records
        // the answer.
        app.getSharedPreferences("island", 0).edit().remove("welcomed").commit()
        val again = launch(welcomed = false)
        // onLast takes the last node with this text as the button.
        rule.onAllNodesWithText("Allow notifications").onLast().performClick()
        again.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            // Exactly one permission is requested, POST_NOTIFICATIONS, and granting the prompt
            // then stores welcomed as true.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        }
        assertTrue(app.getSharedPreferences("island", 0).getBoolean("welcomed", false))
    }

    @Test fun cameraHoleRemembered() {
        // The overlay is switched on and permitted before launch, so applying insets is what makes
        // the activity record the spot.
        IslandPrefs.setOverlay(app, true)
        ShadowSettings.setCanDrawOverlays(true)
        val scenario = launch()
        // Clears services started during launch, so the check at the end sees one started after
        // the insets arrive.
        shadowOf(app).clearStartedServices()
        scenario.onActivity {
            val bars = WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 40, 0, 0)).build()
            ViewCompat.dispatchApplyWindowInsets(it.window.decorView, bars)
        }
        rule.waitForIdle()
        // The fourth HoleSpot value is the 40-pixel top inset in dp: 40 at density 1, 20 at
        // density 2.
        assertEquals(HoleSpot(0f, 24f, 22f, 40f / app.resources.displayMetrics.density), IslandPrefs.spot(app))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
