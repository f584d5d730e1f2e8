/*
 * Lets the user pair with a Mac in two working ways: tapping a Mac that MacFinder's browse reports
 * nearby, or pasting a link that Pairing.parse accepts. Screen state lives in remembered
 * MutableStates; the nearby list, search flag, in-progress Mac, PIN and error message are shared
 * between the composable and pairWith. A tap runs PairHandshake.request off the main thread. Both
 * routes then call LinkState.pair and onBack only after success.
 */
package local.khang.punchlink

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PairScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var link by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }

    val nearby = remember { mutableStateOf<List<NearbyMac>>(emptyList()) }
    // Discovery is empty at first and only fills in later, so an empty list would
    // flash "no Mac found" before the browse lands. Wait a beat before saying so.
    val searched = remember { mutableStateOf(false) }
    val pairingWith = remember { mutableStateOf<NearbyMac?>(null) }
    val pin = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Browsing starts once, on first composition. Each callback replaces the whole list. The
    // returned cancel function runs when the screen leaves composition.
    DisposableEffect(Unit) {
        val cancel = MacFinder.browse { found -> nearby.value = found }
        onDispose { cancel() }
    }
    // Until these 3000 ms pass, an empty list shows no message at all.
    LaunchedEffect(Unit) {
        delay(3000)
        searched.value = true
    }

    val mine = LinkState.pairing
    // This is null when nothing is paired, so no nearby Mac can then land under "Your Mac".
    val myId = mine?.let { pairingId(it.key) }

    Page("Pair with Mac", onBack) {
        // A Mac counts as yours only if its id is non-null and equals myId. With myId null, or a
        // Mac without an id, it always goes to others.
        val (yourMac, others) = nearby.value.partition { it.id != null && it.id == myId }

        // These rows have no click handler, so tapping the already-paired Mac never starts a
        // handshake.
        if (yourMac.isNotEmpty()) {
            SectionTitle("Your Mac")
            yourMac.forEach { mac ->
                Card { NearbyMacRow(mac) }
            }
        }
        SectionTitle(if (yourMac.isEmpty()) "Macs nearby" else "Other Macs nearby")
        others.forEach { mac ->
            Card(onClick = {
                // Ignore taps while a handshake is already running.
                if (pairingWith.value == null) pairWith(scope, pairingWith, pin, error, context, onBack, mac)
            }) {
                NearbyMacRow(mac)
            }
        }
        // This checks the full nearby list rather than others, so the message hides as soon as any
        // Mac is found.
        if (nearby.value.isEmpty() && searched.value) {
            Text(
                "No Mac found. The network may block devices from seeing each other — scan " +
                    "the QR code instead.",
                color = muted, fontSize = 13.sp,
            )
        }
        // This card shows only while a handshake runs. It receives the pin state itself, so the
        // row can show a code as soon as the handshake reports one.
        pairingWith.value?.let { mac ->
            Card { PairingWithRow(mac, pin) }
        }
        error.value?.let { message ->
            Text(message, color = muted, fontSize = 13.sp)
        }

        Card { Text("Scan the QR code", fontWeight = FontWeight.Black) }
        SectionTitle("Or paste the pairing link")
        // The link is masked on screen. Every edit clears the invalid flag, so the error text
        // disappears while typing.
        OutlinedTextField(
            value = link,
            onValueChange = { link = it; invalid = false },
            modifier = Modifier.fillMaxWidth(),
            isError = invalid,
            visualTransformation = PasswordVisualTransformation(),
            label = { Text("Pairing link") },
            singleLine = true,
        )
        if (invalid) Text("That isn't a valid pairing link.", color = muted, fontSize = 13.sp)
        // The button is enabled only for non-blank input. A parse failure sets invalid and stays
        // here. A parsed pairing is stored before leaving.
        Button(
            onClick = {
                val parsed = Pairing.parse(link)
                if (parsed == null) invalid = true else {
                    LinkState.pair(context, parsed)
                    onBack()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = link.isNotBlank(),
        ) { Text("Pair with the link") }

        // LinkState.pairing is read again here. The button passes null to LinkState.pair and does
        // not leave the screen.
        if (LinkState.pairing != null) {
            TextButton(
                onClick = { LinkState.pair(context, null) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Pair with a different Mac") }
        }

        Card {
            Text(
                "Fully open — any device on the network can send notifications. Use it on " +
                    "your own network (e.g. tailnet). No data leaves unless you turn on an integration.",
                color = muted, fontSize = 12.sp,
            )
        }
    }
}

/**
 * Handshake off the main thread; persist and leave only after it succeeds. On
 * failure, show why and stay on this screen.
 */
private fun pairWith(
    scope: CoroutineScope,
    pairingWith: MutableState<NearbyMac?>,
    pin: MutableState<String?>,
    error: MutableState<String?>,
    context: Context,
    onBack: () -> Unit,
    mac: NearbyMac,
) {
    // Setting this first makes the card click handler ignore further taps until failure resets it.
    // The pin and error from any earlier attempt are cleared.
    pairingWith.value = mac
    pin.value = null
    error.value = null
    scope.launch {
        try {
            val pairing = withContext(Dispatchers.IO) {
                // The callback lets the handshake hand over a PIN string mid-request, which the
                // PairingWithRow then shows.
                PairHandshake.request(mac) { pin.value = it }
            }
            LinkState.pair(context, pairing)
            onBack()
        } catch (e: Exception) {
            // A PairHandshake.Failure message is shown when it has one. Any other exception, or a
            // null message, gets the generic text. Clearing pairingWith re-enables taps. On
            // success it is left set because the screen exits.
            error.value = (e as? PairHandshake.Failure)?.message
                ?: ("Couldn't pair with that Mac. You can still scan its QR code " +
                    "with the Camera app.")
            pairingWith.value = null
        }
    }
}

@Preview
@Composable
private fun PairPreview() {
    // The preview wraps the screen in the app theme with a no-op back handler.
    PunchTheme { PairScreen(onBack = {}) }
}
