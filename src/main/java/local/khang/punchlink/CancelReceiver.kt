package local.khang.punchlink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The Cancel action of the transfer notification. */
class CancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LinkState.cancel()
    }
}
