/*
 * Runs a reachability check against the saved pairing and shows its outcome. The button runs
 * runCheck on the IO dispatcher and stores the CheckResult in remembered state. That state drives
 * the host cards, the Bonjour and relay lines, the verdict and the clipboard copy.
 */
package local.khang.punchlink

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Can I reach my Mac?" — a manual check of the saved pairing, with a copyable report. */
@Composable
fun ConnectionCheckScreen(onBack: () -> Unit) {
  val ctx = LocalContext.current
  // This scope is cancelled when the screen leaves composition, which also cancels a check that is
  // still running.
  val scope = rememberCoroutineScope()
  // Read directly from LinkState.
  val pairing = LinkState.pairing
  var running by remember { mutableStateOf(false) }
  // Stays null until the first check finishes, then holds the last run's output until a later run
  // replaces it.
  var result by remember { mutableStateOf<CheckResult?>(null) }

  Page("Connection check", onBack) {
    if (pairing == null) {
      Text("Pair with your Mac first.", color = muted)
      // Without a pairing there is nothing to check, so the rest of the page is skipped.
      return@Page
    }
    // Disabling the button while running stops a second check from starting before the first
    // resets running.
    Button(onClick = {
      running = true
      scope.launch {
        // Run the check off the main thread.
        result = withContext(Dispatchers.IO) { runCheck(ctx, pairing) }
        running = false
      }
    }, enabled = !running) {
      Text(if (running) "Checking…" else "Run check")
    }

    result?.let { r ->
      SectionTitle("This phone: ${r.phoneIp ?: "no Wi-Fi address"}")
      r.hosts.forEach { a ->
        Card { Text("${a.host}:${a.port} · ${describe(a)}") }
      }
      Text(
          if (r.mdnsFound) "Found over Bonjour" else "Not found over Bonjour",
          fontSize = 13.sp, color = muted)
      // relay is nullable, and when it is null no relay line is shown at all.
      r.relay?.let {
        Text(
            if (it) "Relay reachable" else "Relay not reachable",
            fontSize = 13.sp, color = muted)
      }
      Card { Text(verdict(r), fontWeight = FontWeight.SemiBold) }
      TextButton(onClick = {
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        cm.setPrimaryClip(ClipData.newPlainText("Connection check", report(r)))
      }) { Text("Copy result") }
    }
  }
}
