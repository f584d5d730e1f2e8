/*
 * MainActivity turns incoming intents into pending confirmations and hosts the app's screens
 * beneath them. In onCreate it loads LinkState, reads the launching intent, syncs the overlay
 * service and sets the Compose content. The read method sorts each intent into a share, a
 * background text receive or a pairing link, stored in the offered and shared state fields. Each
 * dialog is composed only while its pending value exists and clears that value when closed.
 * ConfirmDownload reads and clears LinkState.offered directly, and RememberHole saves the
 * camera-hole spot after composition.
 */
package local.khang.punchlink

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /** Pairing parsed from an incoming link, pending confirmation. */
    private var offered by mutableStateOf<Pairing?>(null)

    /** Content shared in from another app, pending confirmation. */
    private var shared by mutableStateOf<Shared?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Runs before read, which may launch LinkState.receive, and before setContent, whose
        // dialogs read LinkState.pairing.
        LinkState.load(this)
        // On recreation the same launching intent would be read again, so it is only read on a
        // fresh start; later intents arrive through onNewIntent.
        if (savedInstanceState == null) read(intent)
        OverlayService.sync(this)
        setContent {
            PunchTheme {
                RememberHole()
                App()
                FirstRunNotifications()
                // The pairing dialog exists only while offered is non-null, and closing it,
                // whether confirmed or cancelled, sets offered back to null.
                offered?.let { pairing ->
                    ConfirmPairing(pairing) { offered = null }
                }
                // Shows itself whenever LinkState.offered is non-empty, without any activity
                // field.
                ConfirmDownload()
                // The send runs on LinkState.scope with applicationContext rather than the
                // activity, and close clears shared right after send is called.
                shared?.let { content ->
                    ConfirmShare(
                        content,
                        send = { LinkState.scope.launch { LinkState.share(applicationContext, content) } },
                        close = { shared = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new share or pairing intent replaces whatever confirmation was pending.
        read(intent)
    }

    private fun read(intent: Intent) {
        // Checks run in a fixed order: shared content wins, then a GET_TEXT action, then a data
        // URI. Each match returns, so one intent yields at most one action.
        Shared.from(this, intent)?.let { shared = it; return }
        // A GET_TEXT intent only starts a receive in the background.
        if (intent.action == ACTION_GET_TEXT) {
            LinkState.scope.launch { LinkState.receive(applicationContext, textOnly = true) }
            return
        }
        // Any intent carrying a data string replaces the pending pairing with whatever
        // Pairing.parse returns.
        intent.dataString?.let { offered = Pairing.parse(it) }
    }
}

/**
 * Asked before any pairing takes effect, showing where clips and files would be sent.
 */
@Composable
private fun ConfirmPairing(pairing: Pairing, close: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = {
                LinkState.pair(context, pairing)
                close()
            }) { Text("Pair") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
        title = { Text("Pair with your Mac?") },
        text = {
            val relay = pairing.relay?.let { Uri.parse(it)?.host }
            // The hosts ARE the destination here — show exactly who this phone
            // will send its clipboard and files to, and how they're reached.
            val where = buildString {
                append(pairing.hosts.joinToString())
                if (relay != null) {
                    // With hosts A and B and a relay host R this reads "A, B, or through the relay
                    // R". With no hosts it reads "the relay R".
                    append(if (isEmpty()) "the relay $relay" else ", or through the relay $relay")
                }
            }
            Text(
                "Clips and files you send will go to $where.\n\n" +
                    "Only continue if you just scanned the QR code on your own Mac." +
                    if (LinkState.pairing != null) "\nThis replaces your current pairing." else "",
            )
        },
    )
}

/** Remembers where the camera hole sits, for placing the overlay's bump. */
@Composable
private fun RememberHole() {
    val context = LocalContext.current
    // Measured on every composition of the activity, so rotation or inset changes are seen.
    val hole = cameraHole()
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val portrait = LocalConfiguration.current.orientation ==
        Configuration.ORIENTATION_PORTRAIT
    // Saving the same spot again doesn't re-sync the overlay (so this can't loop).
    if (portrait && statusTop > 0.dp) {
        SideEffect {
            val reported = HoleSpot(hole.offsetX.value, hole.centerY.value, hole.size.value, statusTop.value)
            // Comparing against the saved spot keeps recompositions from writing prefs or
            // restarting the overlay when nothing moved.
            if (reported != IslandPrefs.spot(context)) {
                IslandPrefs.setSpot(context, reported)
                // The overlay is only resynced when it is enabled in the prefs.
                if (IslandPrefs.overlay(context)) OverlayService.sync(context)
            }
        }
    }
}

/**
 * The files the Mac just offered, waiting on where they should go.
 */
@Composable
private fun ConfirmDownload() {
    val context = LocalContext.current.applicationContext
    val files = LinkState.offered

    // Registered before the early return so the launcher is created on every composition, whether
    // or not files are offered.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { folder ->
        val offered = LinkState.offered
        // A null folder means the picker was cancelled; the offer is kept and the dialog stays up.
        if (folder != null && offered.isNotEmpty()) {
            // Clearing first hides the dialog before the download starts.
            LinkState.offered = emptyList()
            LinkState.scope.launch { LinkState.download(context, offered, folder) }
        }
    }

    if (files.isEmpty()) return

    fun close() {
        LinkState.offered = emptyList()
    }

    AlertDialog(
        onDismissRequest = ::close,
        confirmButton = {
            Row {
                TextButton(onClick = { pick.launch(null) }) { Text("Choose a folder…") }
                // Clears the offer, then downloads the captured list without a chosen folder.
                TextButton(onClick = {
                    close()
                    LinkState.scope.launch { LinkState.download(context, files) }
                }) { Text("Download") }
            }
        },
        dismissButton = {
            Row {
                // Passes true as the second receive argument, the same textOnly value that a
                // GET_TEXT intent uses.
                TextButton(onClick = {
                    close()
                    LinkState.scope.launch { LinkState.receive(context, true) }
                }) { Text("In this phone") }
                TextButton(onClick = ::close) { Text("Cancel") }
            }
        },
        title = { Text("Save files from your Mac?") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                for (file in files) {
                    // File names go through safeName, and each size is formatted in short form,
                    // such as 1.2 MB.
                    Text(
                        "${safeName(file.name)} · " +
                            Formatter.formatShortFileSize(context, file.size),
                    )
                }
            }
        },
    )
}

@Composable
fun App() {
    // Saveable, so the open screen survives rotation.
    var screen by rememberSaveable { mutableStateOf(Screen.Home) }
    // Back returns to Home from any other screen. On Home the handler is off, so back leaves the
    // activity.
    BackHandler(enabled = screen != Screen.Home) { screen = Screen.Home }
    when (screen) {
        Screen.Home -> HomeScreen(open = { screen = it })
        Screen.Pair -> PairScreen(onBack = { screen = Screen.Home })
        Screen.Island -> IslandScreen(onBack = { screen = Screen.Home })
        Screen.Settings -> SettingsScreen(onBack = { screen = Screen.Home }, open = { screen = it })
        Screen.Check -> ConnectionCheckScreen(onBack = { screen = Screen.Home })
    }
}

/** Asks before a shared item is sent to the Mac. */
@Composable
private fun ConfirmShare(item: Shared, send: () -> Unit, close: () -> Unit) {
    val context = LocalContext.current
    // Without a pairing there is no target, so ask for one first.
    val paired = LinkState.pairing != null
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            if (paired) {
                TextButton(onClick = { send(); close() }) { Text("Send") }
            }
        },
        dismissButton = { TextButton(onClick = close) { Text(if (paired) "Cancel" else "OK") } },
        title = { Text(if (paired) "Send to your Mac?" else "Pair with your Mac first") },
        text = {
            Text(
                when {
                    !paired -> "Then share the item again."
                    // Names of the first few files, and how many more there are.
                    item.files.isNotEmpty() -> {
                        // With 7 files this lists 5 names and adds "…and 2 more". A name that
                        // describe fails on shows as "file".
                        val names = item.files.take(5).joinToString("\n") { uri ->
                            runCatching { describe(context, uri).first }.getOrDefault("file")
                        }
                        val more = if (item.files.size > 5) "\n…and ${item.files.size - 5} more" else ""
                        "$names$more"
                    }
                    // A preview of the shared text.
                    else -> item.text.orEmpty().take(200)
                },
            )
        },
    )
}
