package local.khang.punchlink

import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PairingJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = fresh()

    @After fun tearDown() = closeOpened()

    @Test fun launchShowsHome() {
        launch()
        for (text in listOf("PunchLink", "Not paired", "Send clipboard", "Get from Mac", "Downloads",
            "Dynamic Island", "Version 1.0", "Recent clips", "Nothing yet")) {
            rule.onNodeWithText(text).assertExists()
        }
    }

    @Test fun pastedLinkPairs() {
        launch()
        rule.onNodeWithText("Not paired").performClick()
        rule.onNodeWithText("Pairing link").performTextInput("punchlink://pair?h=8.8.8.8&p=50505&k=x")
        rule.onNodeWithText("Pair with the link").performClick()
        rule.onNodeWithText("That isn't a valid pairing link.").assertExists()
        rule.onNodeWithText("Pairing link").performTextReplacement(Mac.link)
        rule.onNodeWithText("Pair with the link").performClick()
        rule.onNodeWithText("Paired with your Mac").assertExists()
        rule.onNodeWithText("Sends to ${Mac.host}, the relay ${Mac.host}", substring = true).assertExists()
        assertEquals(Uri.parse(Mac.link).getQueryParameter("r"), Pairing.load(app)!!.relay)
    }

    @Test fun openedLinkAsksFirst() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(Mac.link))
        val first = launch(Intent(view))
        rule.onNodeWithText("go to ${Mac.host}, or through the relay ${Mac.host}", substring = true).assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Pair with your Mac?").assertDoesNotExist()
        assertNull(Pairing.load(app))
        first.close()
        launch(Intent(view))
        rule.onNodeWithText("Pair", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Paired with your Mac").assertExists()
        assertEquals(Mac.link, Pairing.load(app)!!.link)
    }

    @Test fun nearbyMacPairsOnApproval() {
        launch()
        rule.onNodeWithText("Not paired").performClick()
        Mac.set("decline", true)
        pairWithNearbyMac()
        rule.awaitText("Declined on the Mac, or it timed out.")
        Mac.set("decline", false)
        Mac.set("hold", true)
        pairWithNearbyMac()
        rule.awaitText("Approve on your Mac")
        rule.onNodeWithText(Mac.code).assertExists()
        Mac.set("hold", false)
        rule.awaitText("Paired with your Mac")
        assertEquals(Pairing.parse(Mac.link)!!.key.toList(), Pairing.load(app)!!.key.toList())
    }

    /** Hands the Mac's Bonjour service to the Pair screen's discovery, as Android would, and taps it. */
    private fun pairWithNearbyMac() {
        rule.waitForIdle()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply { serviceName = "studio"; serviceType = "_punchlink._tcp." }
        nsd.getDiscoveryListeners("_punchlink._tcp.")!!.forEach { it.onServiceFound(service) }
        await { nsd.getResolveListeners(service).orEmpty().isNotEmpty() }
        val resolved = NsdServiceInfo().apply {
            serviceName = "studio"; host = InetAddress.getByName(Mac.host); port = Mac.port
            setAttribute("n", "Studio Mac")
        }
        nsd.getResolveListeners(service)!!.forEach { it.onServiceResolved(resolved) }
        rule.awaitText("Studio Mac")
        rule.onNodeWithText("Studio Mac").performClick()
    }

    @Test fun unpairClearsThePairing() {
        pairWithMac()
        launch()
        rule.onNodeWithText("Paired with your Mac").performClick()
        rule.onNodeWithText("Pair with a different Mac").performClick()
        assertNull(LinkState.pairing)
        assertNull(Pairing.load(app))
    }
}
