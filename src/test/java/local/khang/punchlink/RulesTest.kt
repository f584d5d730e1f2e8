package local.khang.punchlink

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val key = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8"

    @Before fun setUp() = fresh()

    private fun failure(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test fun pairingLinks() {
        fun parse(query: String) = Pairing.parse("punchlink://pair?$query")
        assertEquals(listOf("192.168.1.2"), parse("h=8.8.8.8,192.168.1.2&p=50505&k=$key")!!.hosts)
        assertNull(parse("h=8.8.8.8&p=50505&k=$key"))
        assertNull(parse("h=10.0.0.2&p=1023&k=$key"))
        assertNull(parse("h=10.0.0.2&p=65536&k=$key"))
        assertNull(parse("h=10.0.0.2&p=50505&k=${key.drop(4)}"))
        assertNull(parse("h=10.0.0.2&p=50505&k=$key&r=http://relay.example")!!.relay)
        val relayOnly = parse("h=&p=50505&k=$key&r=https://relay.example")!!
        assertEquals(emptyList<String>(), relayOnly.hosts)
        assertEquals("https://relay.example", relayOnly.relay)
        assertNull(parse("h=&p=50505&k=$key&r=https://user@relay.example"))
    }

    @Test fun verdicts() {
        fun host(tcp: Tcp = Tcp.TIMEOUT, answered: Boolean = false, wrongKey: Boolean = false) =
            HostResult("192.168.1.9", 50505, tcp, answered, wrongKey)
        fun verdict(vararg hosts: HostResult, ip: String? = "192.168.1.20", mdns: Boolean = false, relay: Boolean? = null) =
            verdict(CheckResult(ip, hosts.toList(), mdns, relay))
        assertEquals("Direct connection works.", verdict(host(), host(Tcp.OPEN, answered = true), relay = false))
        assertEquals("No direct address to test: this pairing only uses the relay. Clips and small files will go through the cloud relay.", verdict(relay = true))
        assertTrue(verdict(host(Tcp.REFUSED), host(Tcp.OPEN, wrongKey = true)).startsWith("The Mac answered but doesn't accept"))
        assertTrue(verdict(host(Tcp.REFUSED), mdns = true).startsWith("The Mac is reachable but refuses"))
        assertTrue(verdict(host(), mdns = true).startsWith("The Mac is visible over Bonjour"))
        assertTrue(verdict(host()).startsWith("Same network, no reply"))
        assertTrue(verdict(host(), ip = "10.1.1.2", relay = false).endsWith("use Tailscale. The relay isn't reachable either."))
    }

    @Test fun safeNames() {
        assertEquals("_a", safeName("../a"))
        assertEquals("a_b_c", safeName("a/b\\c"))
        assertEquals("evil.txt", safeName("\u202Eevil.txt\u0007"))
        assertEquals("file", safeName(". "))
    }

    @Test fun fileThatChangesSizeIsRefused() {
        fun send(size: Long, bytes: Int) = failure {
            forEachChunk(OutgoingFile("f.txt", size, { ByteArrayInputStream(ByteArray(bytes)) }), 4) { _, _, _ -> }
        }
        assertEquals("f.txt changed while sending.", send(10, 15))
        assertEquals("f.txt changed while sending.", send(10, 5))
        assertNull(send(10, 10))
        val chunks = mutableListOf<Int>()
        forEachChunk(OutgoingFile("empty", 0, { ByteArrayInputStream(ByteArray(0)) })) { _, _, n -> chunks.add(n) }
        assertEquals(listOf(0), chunks)
    }

    @Test fun unreachableMessages() {
        val mac = Pairing.parse(Mac.link)!!
        val stranger = mac.copy(key = ByteArray(32) { 9 })
        assertEquals(LinkProtocol.WRONG_KEY, failure { LinkProtocol.call(stranger, "pull") })
        Mac.set("off-lan", true)
        assertEquals("The relay doesn't know your Mac yet. Check the relay is on in Punch Monitor.",
            failure { LinkProtocol.call(stranger, "pull", relay = true) })
        assertEquals("The relay doesn't have that file (still uploading, or expired).",
            failure { CloudFiles.chunk(mac, UUID.randomUUID().toString(), 0) })
        Mac.set("off-relay", true)
        assertEquals("Your Mac isn't connected to the relay (asleep or off?).", failure { LinkProtocol.call(mac, "pull", relay = true) })
    }

    @Test fun cloudCarriesUpTo25MB() {
        val mac = Pairing.parse(Mac.link)!!
        LinkProtocol.alwaysCloud = true
        val limit = 25L * 1024 * 1024
        fun get(size: Long) = failure { download(app, mac, Offer(UUID.randomUUID().toString(), "big.bin", size), null) {} }
        assertEquals("This file is over 25 MB: download it on the same network or Tailscale.", get(limit + 1))
        assertEquals("The relay doesn't have that file (still uploading, or expired).", get(limit))

        pairWithMac()
        val uri = Uri.parse("content://stub.files/huge.mov")
        app.contentResolver.openFileDescriptor(uri, "rw")!!.use {
            FileOutputStream(it.fileDescriptor).channel.write(ByteBuffer.wrap(byteArrayOf(0)), limit)
        }
        runBlocking { LinkState.share(app, Shared(listOf(uri), null)) }
        assertEquals("huge.mov is over 25 MB: it needs the same network or Tailscale, not the cloud relay.", LinkState.message)
    }

    @Test fun overlayGeometry() {
        val pill = OverlayLayout()
        assertEquals(listOf(30f, 9f, 47f, 74f, 17f), listOf(pill.pillHeight, pill.top, pill.closedHeight, pill.closedWidth, pill.openInset))
        val below = OverlayLayout(belowBar = true)
        assertEquals(listOf(40f, 44f, 120f, 0f), listOf(below.top, below.closedHeight, below.closedWidth, below.openInset))
        assertEquals(159f, OverlayLayout(holeX = 500f).islandX(false, 400f))
        assertEquals(-64f, OverlayLayout(holeX = -500f).islandX(true, 400f))
        assertEquals(0f, OverlayLayout(holeX = 30f).islandX(true, 200f))
    }

    @Test fun rememberedAddress() {
        val found = app.getSharedPreferences("found", 0)
        found.edit().putString("address", "10.0.0.5").commit()
        assertNull(MacFinder.remembered())
        found.edit().putString("address", "10.0.0.5:port").commit()
        assertNull(MacFinder.remembered())
        MacFinder.remember("10.0.0.5" to 50505)
        assertEquals("10.0.0.5" to 50505, MacFinder.remembered())
    }

    @Test fun clipHistoryKeepsTheNewest20() {
        pairWithMac()
        val clipboard = app.getSystemService(android.content.ClipboardManager::class.java)
        for (text in (1..21).map { "clip $it" } + "clip 5") {
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("t", text))
            runBlocking { LinkState.send(app) }
        }
        assertEquals(20, LinkState.clips.size)
        assertEquals(listOf("clip 5", "clip 21", "clip 20"), LinkState.clips.take(3).map { it.text })
        assertEquals("clip 2", LinkState.clips.last().text)
    }

    @Test fun macWithoutStreamingGetsChunks() {
        pairWithMac()
        Mac.set("no-streaming", true)
        val bytes = ByteArray(5_000_000) { (it % 251).toByte() }
        Mac.offer("big.bin", bytes)
        runBlocking { LinkState.download(app, offeredFiles(LinkState.pairing!!)) }
        assertArrayEquals(bytes, downloaded("big.bin"))
        assertEquals("", StreamStats.summary)

        val uri = Uri.parse("content://stub.files/up.bin")
        app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes, 0, 1_300_000) }
        runBlocking { LinkState.share(app, Shared(listOf(uri), null)) }
        assertArrayEquals(bytes.copyOf(1_300_000), Mac.received("up.bin"))
    }
}
