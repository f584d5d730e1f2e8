package local.khang.punchlink

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToLog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The stand-in Mac's state folder (stubs/mac), as a person at the Mac would change it. */
object Mac {
    private val dir = File("stubs/mac/state")
    val link: String get() = File(dir, "link").readText().trim()
    /** Where the stand-in listens (PUNCHLINK_NET, PUNCHLINK_PORT of stubs/mac/start). */
    val host: String get() = Uri.parse(link).getQueryParameter("h")!!
    val port: Int get() = Uri.parse(link).getQueryParameter("p")!!.toInt()
    val code: String get() = File(dir, "code").readText()
    var clipboard: String
        get() = File(dir, "clipboard").readText()
        set(value) = File(dir, "clipboard").writeText(value)

    fun reset() {
        clipboard = ""
        for (folder in listOf("offered", "received", "relay")) File(dir, folder).deleteRecursively()
        listOf("offered", "received").forEach { File(dir, it).mkdirs() }
        for (name in listOf("decline", "drop", "hold", "no-streaming", "off-lan", "off-relay")) set(name, false)
        Thread.sleep(200)
    }

    fun offer(name: String, bytes: ByteArray) = File(dir, "offered/$name").writeBytes(bytes)
    fun offered(): List<String> = File(dir, "offered").list()!!.sorted()
    fun received(name: String): ByteArray? = File(dir, "received/$name").takeIf { it.exists() }?.readBytes()
    fun relayBlobs(direction: String): List<String> = File(dir, "relay/$direction").list()?.toList().orEmpty()

    /** A switch of the Mac's: decline, drop, hold, no-streaming, off-lan, off-relay. */
    fun set(name: String, on: Boolean) {
        val file = File(dir, name)
        if (on) file.createNewFile() else file.delete()
        Thread.sleep(200) // the Mac's port follows off-lan within 0.1 s
    }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Pairs the way a pasted link does. */
fun pairWithMac() = LinkState.pair(app, Pairing.parse(Mac.link)!!)

/** Registers the stand-in providers for MediaStore, a picked folder tree and a sharing app. */
fun registerProviders() {
    Robolectric.setupContentProvider(StoreProvider::class.java, MediaStore.AUTHORITY)
    Robolectric.setupContentProvider(StoreProvider::class.java, "stub.docs")
    Robolectric.setupContentProvider(StoreProvider::class.java, "stub.files")
}

fun downloaded(name: String): ByteArray? = runCatching {
    app.contentResolver.openInputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, name))!!
        .use { it.readBytes() }
}.getOrNull()

/** Runs the main looper until [done], while the transfer's IO threads work. */
fun await(seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out; the app says: ${LinkState.message}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun ComposeTestRule.awaitText(text: String, seconds: Int = 30) = try {
    await(seconds) { waitForIdle(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: IllegalStateException) {
    onAllNodes(androidx.compose.ui.test.isRoot()).printToLog("TREE"); throw e
}

/** What a test started; closed after it, so no window outlives its test. */
private val opened = mutableListOf<AutoCloseable>()

fun <T : AutoCloseable> T.closedAfterTest(): T = also { opened.add(it) }

fun closeOpened() {
    opened.reversed().forEach { runCatching { it.close() } }
    opened.clear()
}

/** Starts MainActivity as the launcher (or [intent]) does, with the first-run prompt already answered. */
fun launch(intent: Intent? = null, welcomed: Boolean = true): ActivityScenario<MainActivity> {
    if (welcomed) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return if (intent == null) ActivityScenario.launch(MainActivity::class.java).closedAfterTest()
    else ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).closedAfterTest()
}

/** A clean start: the Mac's state and the app's process-wide state as after a fresh install. */
fun fresh() {
    closeOpened()
    Mac.reset()
    registerProviders()
    LinkState.load(app)
    LinkState.clips.clear()
    LinkState.offered = emptyList()
    LinkState.waiting = emptyList()
    LinkState.message = null
}

/** Delivers the last broadcast sent to its manifest receiver, as Android does; Robolectric leaves
 *  explicit broadcasts to a receiver with no intent filter undelivered. */
fun deliverLastBroadcast() {
    val intent = shadowOf(app).broadcastIntents.last()
    app.packageManager.queryBroadcastReceivers(intent, 0).forEach {
        (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    }
}
