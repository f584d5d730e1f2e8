package local.khang.punchlink

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
        // Load the saved link state before reading the intent, since reading may start a receive
        // through it.
        LinkState.load(this)
        // Only a fresh start reads the launch intent, so a recreated activity does not act on the
        // same intent again.
        if (savedInstanceState == null) read(intent)
        OverlayService.sync(this)
        setContent {
            PunchTheme {
                RememberHole()
                App()
                FirstRunNotifications()
                offered?.let { pairing ->
                    ConfirmPairing(pairing) { offered = null }
                }
                ConfirmDownload()
                shared?.let { content ->
                    ConfirmShare(
                        content,
                        onSend = { LinkState.scope.launch { LinkState.share(applicationContext, content) } },
                        onDismiss = { shared = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        read(intent)
    }

    private fun read(intent: Intent) {
        // Shared content takes precedence over a link. Returning here keeps the intent from also
        // being parsed as a pairing.
        Shared.from(this, intent)?.let { shared = it; return }
        // A GET_TEXT intent only starts a receive in the background.
        if (intent.action == "local.khang.punchlink.GET_TEXT") {
            LinkState.scope.launch { LinkState.receive(applicationContext, fromUi = true) }
            return
        }
        // Any other intent with data is treated as a pairing offer and replaces one still pending.
        intent.dataString?.let { offered = Pairing.parse(it) }
    }
}
