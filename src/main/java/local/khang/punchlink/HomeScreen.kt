/*
 * Builds the app's home page from the shared LinkState object and sends all navigation through the
 * open callback. Each recomposition reads LinkState for the pairing card, status text, Cancel and
 * Troubleshoot buttons, transfer percentage and recent clips, so the page follows that state
 * directly. The two Action cards start send and receive coroutines, and the remaining cards open
 * other screens or the downloads folder.
 */
package local.khang.punchlink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(open: (Screen) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pairing = LinkState.pairing
    Page("PunchLink", settings = { CircleIcon(Icons.Filled.Settings, "Settings") { open(Screen.Settings) } }) {
        Card(onClick = { open(Screen.Pair) }) { PairingContent(pairing) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Sending runs in the composable's own scope, which is cancelled when HomeScreen
            // leaves composition. Receiving is launched in LinkState.scope instead.
            Action(Icons.Filled.Send, "Send clipboard", Modifier.weight(1f)) { scope.launch { LinkState.send(context) } }
            Action(Icons.Filled.KeyboardArrowDown, "Get from Mac", Modifier.weight(1f)) {
                LinkState.scope.launch { LinkState.receive(context) }
            }
        }
        (LinkState.message ?: "Connecting…".takeIf { LinkState.busy })?.let {
            // A set message is shown as is; with no message, "Connecting…" appears only while
            // busy, and otherwise no text is drawn.
            Text(it, Modifier.padding(horizontal = 4.dp), color = muted, fontSize = 13.sp)
        }
        if (LinkState.busy) {
            TextButton(onClick = { LinkState.cancel() }) { Text("Cancel") }
        }
        // Requiring not busy means Troubleshoot and Cancel never appear together.
        if (LinkState.unreachable && !LinkState.busy) {
            TextButton(onClick = { open(Screen.Check) }) { Text("Troubleshoot") }
        }
        // Opens the downloads folder; a failure to launch it is ignored.
        Card(onClick = {
            runCatching { context.startActivity(Transfers.downloadsIntent()) }
        }) {
            CountTile("Downloads", Icons.AutoMirrored.Filled.ArrowForward, "open", false) {}
        }
        Card(onClick = { open(Screen.Island) }) {
            // Progress is clamped before scaling and truncated by toInt, so 0.456 gives 45, 1.3
            // gives 100, and no transfer gives 0.
            val pct = LinkState.transfer?.let { (it.progress.coerceIn(0f, 1f) * 100).toInt() } ?: 0
            CountTile("Dynamic Island", Icons.Filled.Tune, liveSummary(), pct) {}
        }
        // Installed app version.
        val version = remember {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }
        Text("Version $version", Modifier.padding(horizontal = 4.dp), color = muted, fontSize = 12.sp)
        SectionTitle("Recent clips")
        // Clear empties LinkState.clips directly, which recomposes the list to show "Nothing yet".
        if (LinkState.clips.isNotEmpty()) {
            TextButton(onClick = { LinkState.clips.clear() }) { Text("Clear") }
        }
        if (LinkState.clips.isEmpty()) Text("Nothing yet", Modifier.padding(horizontal = 4.dp), color = muted, fontSize = 13.sp)
        // Draws one card per clip in the list's own order.
        LinkState.clips.forEach { clip -> Card { ClipContent(clip) } }
    }
}

/**
 * The caller's weight modifier lets both actions share the row width equally.
 */
@Composable
private fun Action(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    Card(modifier = modifier, onClick = onClick) {
        CircleIcon(icon, null)
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
    }
}

@Preview
@Composable
private fun HomePreview() = PunchTheme { HomeScreen(open = {}) }
