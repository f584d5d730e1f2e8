package local.khang.punchlink

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import kotlinx.coroutines.launch

/**
 * Fetches the Mac's clipboard through [LinkState.receive], reports the outcome and closes itself.
 */
class CopyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the state before receive uses it.
        LinkState.load(this)
        LinkState.scope.launch {
            // Anything but true, including null, is treated as a failure.
            val ok = LinkState.receive(applicationContext, true)
            // Android 13+ shows its own confirmation when something is copied, so only
            // failures are toasted there.
            if (ok != true || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(
                    applicationContext,
                    if (ok == true) "Copied from Mac" else LinkState.message ?: "Could not copy from your Mac",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            // The activity closes whatever the outcome. The toast uses the application context, so
            // it stays on screen after the activity is gone.
            finish()
        }
    }
}
