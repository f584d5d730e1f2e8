/*
 * Shows a dialog that asks the paired Mac for its offered files, lets the user untick ones to
 * skip, and downloads the rest into a picked folder tree or with no tree. DownloadWindow fetches
 * the offers once on the IO dispatcher and keeps the skipped ids in a state list. It hands the
 * remaining offers to save, which sets started and launches LinkState.download. From then on the
 * dialog shows LinkState.message, plus a Cancel button while LinkState.busy holds. The activity
 * calls LinkState.load before composing the window.
 */
package local.khang.punchlink

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

@Composable
private fun DownloadWindow(onClose: () -> Unit) {
    val ctx = LocalContext.current.applicationContext
    // Null means the fetch is still pending, while an empty list means the Mac offered nothing;
    // the when below shows a different text for each.
    val files = remember { mutableStateOf<List<Offer>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Records unticked ids rather than ticked ones, so every offer starts out selected.
    val skipped = remember { mutableStateListOf<String>() }
    val started = remember { mutableStateOf(false) }

    // The Unit key runs the fetch once when the dialog enters composition, not on recomposition. A
    // LinkError's message and a JSON parse failure become the error text; no other exception is
    // caught here.
    LaunchedEffect(Unit) {
        val p = LinkState.pairing
        if (p == null) {
            error.value = "Pair with your Mac first."
            return@LaunchedEffect
        }
        try {
            files.value = withContext(Dispatchers.IO) { offeredFiles(p, true) }
        } catch (e: LinkError) {
            error.value = e.message
        } catch (_: JSONException) {
            error.value = "Unreadable reply from the Mac."
        }
    }

    // Recomputed on each recomposition: offers A, B and C with B skipped give [A, C].
    val wanted = files.value.orEmpty().filter { it.id !in skipped }

    // A null uri means the picker was cancelled. The busy and empty checks are repeated because
    // another transfer may have started while the picker was open.
    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri != null && wanted.isNotEmpty() && !LinkState.busy) {
            save(wanted, started, ctx, uri)
        }
    }

    // Actions are hidden once this dialog has started, while any transfer runs, or when every
    // offer is unticked.
    val showActions = !started.value && !LinkState.busy && wanted.isNotEmpty()

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Row {
                // Cancel appears only while a transfer that this dialog started is still running.
                if (started.value && LinkState.busy) {
                    TextButton(onClick = { LinkState.cancel() }) { Text("Cancel") }
                }
                if (showActions) {
                    TextButton(onClick = { pickFolder.launch(null) }) { Text("Choose folder") }
                    // Passes a null tree, so LinkState.download decides where the files go.
                    TextButton(onClick = { save(wanted, started, ctx, null) }) { Text("Save") }
                }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("Get files from your Mac") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
            ) {
                // Branch order matters: once started, the progress text replaces any earlier error
                // or file list.
                when {
                    started.value -> Text(LinkState.message ?: "Connecting…")
                    error.value != null -> Text(error.value ?: "")
                    files.value == null -> Text("Asking your Mac…")
                    files.value.orEmpty().isEmpty() -> Text("Nothing is waiting on your Mac.")
                    else -> {
                        // The list stays visible while another transfer holds busy, but its action
                        // buttons are hidden by showActions.
                        if (LinkState.busy) {
                            Text("Another transfer is running…", fontSize = 13.sp)
                        }
                        files.value.orEmpty().forEach { offer ->
                            val id = offer.id
                            val checked = id !in skipped
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .toggleable(
                                        value = checked,
                                        role = Role.Checkbox,
                                        onValueChange = {
                                            if (it) skipped.remove(id) else skipped.add(id)
                                        },
                                    )
                                    .padding(vertical = 8.dp),
                            ) {
                                // With a null onCheckedChange, the Row's toggleable is the only
                                // click handler, so tapping anywhere on the row flips the offer.
                                Checkbox(checked = checked, onCheckedChange = null)
                                Text(
                                    safeName(offer.name) + " · " +
                                        Formatter.formatShortFileSize(ctx, offer.size),
                                    modifier = Modifier.padding(start = 10.dp),
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

private fun save(wanted: List<Offer>, started: MutableState<Boolean>, ctx: Context, tree: Uri?) {
    // Set before launching so the actions disappear on the next recomposition and a second tap
    // cannot queue a duplicate download.
    started.value = true
    // Runs in LinkState.scope instead of a composition scope, so closing the dialog does not
    // cancel the download.
    LinkState.scope.launch { LinkState.download(ctx, wanted, tree) }
}

/** Opened from the "Files from your Mac" notification and the island's Save to…. */
class DownloadActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so LinkState is loaded before the window's effect reads pairing.
        LinkState.load(this)
        setContent { PunchTheme { DownloadWindow(onClose = ::finish) } }
    }
}
