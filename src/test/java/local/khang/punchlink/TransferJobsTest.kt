/*
 * Exercises clipboard and file transfers between the phone and the Mac whose state lives in the
 * stubs/mac folder behind the Mac object, over the direct link and the cloud relay. Each test
 * pairs, launches MainActivity plainly or with a share intent, clicks through the UI and then
 * checks both the message shown and the bytes or clipboard text that reached the other side. Mac
 * switches such as off-lan, drop, hold and decline change how the Mac answers. await and awaitText
 * idle the main looper while transfers run on other threads. fresh() before and closeOpened()
 * after keep LinkState, the Mac folder and launched activities from carrying over between tests.
 */
package local.khang.punchlink

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.RandomAccessFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TransferJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each use asks the current application for the service.
     */
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)

    @Before fun setUp() = fresh()

    @After fun tearDown() = closeOpened()

    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("t", text))
    /**
     * Reads the first item's text; throws if the phone's clipboard has no clip.
     */
    private fun phoneClip() = clipboard.primaryClip!!.getItemAt(0).text.toString()
    /**
     * Polls until any posted notification carries this title in its android.title extra; await
     * fails after 30 seconds.
     */
    private fun notified(title: String) = await {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString("android.title") == title }
    }
    /**
     * Writes the bytes through the provider registered for stub.files and returns that uri, so a
     * share intent carries a readable content uri.
     */
    private fun sharedFile(name: String, bytes: ByteArray): Uri =
        Uri.parse("content://stub.files/$name").also { uri -> app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
    /**
     * Launches as a multi-file share would, with the uris in EXTRA_STREAM.
     */
    private fun share(vararg files: Uri) = launch(
        Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*files)),
    )

    /**
     * Covers each refusal before a successful send: unpaired, empty clipboard, a clip flagged
     * sensitive, then plain text.
     */
    @Test fun sendClipboard() {
        launch()
        copy("hello Mac")
        rule.onNodeWithText("Send clipboard").performClick()
        rule.awaitText("Pair with your Mac first.")
        pairWithMac()
        clipboard.clearPrimaryClip()
        rule.onNodeWithText("Send clipboard").performClick()
        rule.awaitText("No text on this phone's clipboard.")
        // EXTRA_IS_SENSITIVE in the clip description's extras is what marks this clip sensitive.
        clipboard.setPrimaryClip(ClipData.newPlainText("pw", "hunter2").apply {
            description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        })
        rule.onNodeWithText("Send clipboard").performClick()
        rule.awaitText("Not sent: this clip is marked sensitive (password).")
        copy("hello Mac")
        rule.onNodeWithText("Send clipboard").performClick()
        rule.awaitText("Sent to your Mac.")
        assertEquals("hello Mac", Mac.clipboard)
        rule.onNodeWithText("Sent to Mac").assertExists()
    }

    /**
     * With nothing offered, Get from Mac copies the Mac's clipboard; once a file is offered the
     * same button opens the save dialog instead.
     */
    @Test fun getFromMac() {
        pairWithMac()
        Mac.clipboard = "from the Mac"
        launch()
        rule.onNodeWithText("Get from Mac").performClick()
        rule.awaitText("Copied from your Mac.")
        assertEquals("from the Mac", phoneClip())
        rule.onNodeWithText("From Mac").assertExists()
        Mac.offer("a.txt", "abc".toByteArray())
        rule.onNodeWithText("Get from Mac").performClick()
        rule.awaitText("Save files from your Mac?")
        rule.onNodeWithText("a.txt", substring = true).assertExists()
    }

    private fun offerDialog(vararg names: String) {
        // Every offered file holds 1,500,000 bytes where byte i is i*7 cut to a byte, so tests can
        // rebuild the content; byte 37 is 259, which wraps to 3.
        names.forEach { Mac.offer(it, ByteArray(1_500_000) { i -> (i * 7).toByte() }) }
        rule.onNodeWithText("Get from Mac").performClick()
        rule.awaitText("Save files from your Mac?")
    }

    @Test fun downloadOfferedFiles() {
        pairWithMac()
        val scenario = launch()
        offerDialog("a.bin", "b.bin")
        rule.onNodeWithText("Download").performClick()
        rule.awaitText("Saved 2 file(s) to Download/PunchLink.")
        for (name in listOf("a.bin", "b.bin")) assertArrayEquals(ByteArray(1_500_000) { i -> (i * 7).toByte() }, downloaded(name))
        // After these downloads the test expects StreamStats.summary to begin with stream down.
        assertTrue(StreamStats.summary.startsWith("stream down"))
        // The offered folder is empty afterwards, so each downloaded file leaves the Mac's offer
        // list.
        assertEquals(emptyList<String>(), Mac.offered())
        notified("Saved to Download/PunchLink")

        offerDialog("c.bin")
        // Choose a folder starts ACTION_OPEN_DOCUMENT_TREE for a result; the test answers with a
        // stub.docs tree uri and reads c.bin back through its document uri under that tree.
        rule.onNodeWithText("Choose a folder…").performClick()
        val tree = DocumentsContract.buildTreeDocumentUri("stub.docs", "picked")
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        rule.awaitText("Saved 1 file(s) to the folder you picked.")
        val saved = app.contentResolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, "c.bin"))!!
        assertEquals(1_500_000, saved.use { it.readBytes() }.size)

        Mac.clipboard = "text instead"
        offerDialog("d.bin")
        // In this phone copies the Mac's clipboard text instead of saving d.bin.
        rule.onNodeWithText("In this phone").performClick()
        rule.awaitText("Copied from your Mac.")
        assertEquals("text instead", phoneClip())
    }

    @Test fun downloadThroughTheCloud() {
        pairWithMac()
        // With off-lan set the Mac cannot be reached directly, so the download must go through the
        // relay, as the (via cloud) message shows.
        Mac.set("off-lan", true)
        launch()
        offerDialog("far.bin")
        rule.onNodeWithText("Download").performClick()
        rule.awaitText("Saved 1 file(s) to Download/PunchLink (via cloud).")
        assertArrayEquals(ByteArray(1_500_000) { i -> (i * 7).toByte() }, downloaded("far.bin"))
        // The relay's to-phone folder is empty afterwards, so fetched blobs do not stay there.
        assertEquals(emptyList<String>(), Mac.relayBlobs("to-phone"))

        // The Mac's stream breaks 1,000 bytes in: the cloud gives the rest, not the start again.
        Mac.set("off-lan", false)
        Mac.set("drop", true)
        offerDialog("cut.bin")
        rule.onNodeWithText("Download").performClick()
        rule.awaitText("Saved 1 file(s) to Download/PunchLink (via cloud).")
        assertArrayEquals(ByteArray(1_500_000) { i -> (i * 7).toByte() }, downloaded("cut.bin"))
    }

    @Test fun shareToTheMac() {
        pairWithMac()
        // A single shared text asks for confirmation and then lands on the Mac's clipboard; the
        // test waits on that clipboard rather than on a message.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared link"))
        rule.onNodeWithText("Send to your Mac?").assertExists()
        rule.onNodeWithText("Send").performClick()
        await { Mac.clipboard == "a shared link" }
        // Byte i is i cut to a byte, a pattern repeating every 256 bytes, so a shifted or dropped
        // chunk fails the comparison.
        val photo = ByteArray(2_000_000) { it.toByte() }
        share(sharedFile("photo.jpg", photo), sharedFile("note.txt", "note".toByteArray()))
        // Both file names appear in one node, joined by a newline.
        rule.onNodeWithText("photo.jpg\nnote.txt").assertExists()
        rule.onNodeWithText("Send").performClick()
        rule.awaitText("Sent 2 file(s) to your Mac.")
        assertArrayEquals(photo, Mac.received("photo.jpg"))
        assertEquals("note", Mac.received("note.txt")!!.decodeToString())
        // With decline set the Mac refuses the offer, so nothing reaches its received folder.
        Mac.set("decline", true)
        share(sharedFile("no.txt", "no".toByteArray()))
        rule.onNodeWithText("Send").performClick()
        rule.awaitText("Not accepted on your Mac.")
        assertNull(Mac.received("no.txt"))
    }

    @Test fun shareThroughTheCloud() {
        pairWithMac()
        // alwaysCloud sends through the relay even though the direct link is up.
        LinkState.setAlwaysCloud(app, true)
        // Byte i is i/3 cut to a byte, so each value repeats three times before the next.
        val movie = ByteArray(1_300_000) { (it / 3).toByte() }
        share(sharedFile("movie.mov", movie))
        rule.onNodeWithText("Send").performClick()
        rule.awaitText("Uploaded 1 file(s) (via cloud).")
        assertArrayEquals(movie, Mac.received("movie.mov"))
        assertEquals(emptyList<String>(), Mac.relayBlobs("to-mac"))
    }

    @Test fun cancelTransfers() {
        pairWithMac()
        // hold keeps the Mac from answering, so the send stays at Waiting for your Mac until
        // cancelled.
        Mac.set("hold", true)
        share(sharedFile("wait.txt", "w".toByteArray()))
        rule.onNodeWithText("Send").performClick()
        rule.awaitText("Waiting for your Mac")
        rule.onNodeWithText("Cancel").performClick()
        rule.awaitText(LinkState.CANCELLED)
        notified("Cancelled")
        Mac.set("hold", false)

        // setLength makes a 300,000,000-byte file without writing it, large enough that the
        // download is still running when Cancel is pressed.
        RandomAccessFile("stubs/mac/state/offered/big.bin", "rw").use { it.setLength(300_000_000) }
        rule.onNodeWithText("Get from Mac").performClick()
        rule.awaitText("Save files from your Mac?")
        rule.onNodeWithText("Download").performClick()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val looper = shadowOf(android.os.Looper.getMainLooper())
        var cancel: android.app.Notification.Action? = null
        // Idles the main looper until some notification offers a Cancel action; this loop has no
        // timeout of its own.
        while (cancel == null) {
            looper.idle()
            cancel = nm.allNotifications.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == "Cancel" }
        }
        assertTrue(LinkState.transfer!!.progress in 0f..1f)
        // Sending the PendingIntent only queues the broadcast; deliverLastBroadcast hands it to
        // the manifest receiver, which Robolectric does not do for a receiver without an intent
        // filter.
        cancel.actionIntent.send()
        deliverLastBroadcast()
        // After the cancel the transfer is cleared, the message is CANCELLED and no partial
        // big.bin is left in Downloads.
        await { !LinkState.busy }
        assertNull(LinkState.transfer)
        assertEquals(LinkState.CANCELLED, LinkState.message)
        notified("Cancelled")
        assertNull(downloaded("big.bin"))
    }

    @Test fun troubleshootAfterUnreachable() {
        pairWithMac()
        // With both the direct link and the relay off the send fails, and the failure message
        // offers Troubleshoot, which opens the connection check.
        Mac.set("off-lan", true)
        Mac.set("off-relay", true)
        copy("lost")
        launch()
        rule.onNodeWithText("Send clipboard").performClick()
        rule.awaitText("Troubleshoot")
        rule.onNodeWithText("Troubleshoot").performClick()
        rule.onNodeWithText("Connection check").assertExists()
        rule.onNodeWithText("Run check").assertExists()
    }

    @Test fun recentClipsNewestFirst() {
        pairWithMac()
        launch()
        for (text in listOf("first clip", "second clip")) {
            copy(text)
            rule.onNodeWithText("Send clipboard").performClick()
            // Waiting for busy to clear as well keeps the second send from starting while the
            // first is still running.
            await { Mac.clipboard == text && !LinkState.busy }
        }
        // Clips are kept newest first, both in LinkState.clips and on screen.
        assertEquals(listOf("second clip", "first clip"), LinkState.clips.map { it.text })
        rule.onNodeWithText("second clip").assertExists()
        rule.onNodeWithText("Clear").performScrollTo().performClick()
        rule.onNodeWithText("Nothing yet").assertExists()
    }
}
