/*
 * Polls the paired Mac in an endless loop, every five seconds normally and every thirty after a
 * link or JSON error. Each round stores the offered files in LinkState.waiting and notifies about
 * newly offered files and clipboard changes. The loop keeps its own state between rounds: the file
 * ids seen last round, a hash of the last clipboard, and a primed flag that keeps the first
 * clipboard learned from raising a notice. Rounds end with report, which writes a timestamped line
 * into the observable status; stopped sets that status back to null.
 */
package local.khang.punchlink

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.runtime.mutableStateOf
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException

const val ACTION_GET = "local.khang.punchlink.GET"

const val ACTION_GET_TEXT = "local.khang.punchlink.GET_TEXT"

/**
 * Watches the paired Mac for offered files and clipboard changes, and keeps a status line about it.
 */
object MacWatcher {

    private const val POLL_MS = 5_000L
    private const val ERROR_RETRY_MS = 30_000L
    private const val NOTIFY_FILES = 4
    private const val NOTIFY_CLIPBOARD = 5

    /** Observable status line; null while the watcher is stopped. */
    private val statusState = mutableStateOf<String?>(null)
    /**
     * Backed by Compose state, so composables that read it recompose whenever report or stopped
     * changes it.
     */
    val status: String? get() = statusState.value

    private fun setStatus(value: String?) {
        statusState.value = value
    }

    suspend fun run(context: Context) {
        // Ids offered in the last successful round; a file is announced only in the round it first
        // appears.
        var known = emptySet<String>()

        /** Hash of the Mac's clipboard as last seen. */
        var knownClipboard: Int? = null

        /**
         * Set after the first successful poll, so the clipboard seen first is learned without
         * a notification.
         */
        var primed = false

        while (true) {
            val pairing = Pairing.load(context)

            // Skips the round when unpaired, switched off or the screen is off; a screen-off skip
            // keeps the waiting list, primed flag and status unchanged.
            if (pairing == null || !IslandPrefs.notifyNew(context) ||
                !context.getSystemService(PowerManager::class.java).isInteractive
            ) {
                if (pairing == null || !IslandPrefs.notifyNew(context)) {
                    LinkState.waiting = emptyList()
                    // Clearing primed means the clipboard is silently re-learned once pairing or
                    // the switch returns.
                    primed = false
                }
                if (pairing == null) {
                    report(context, "Not paired")
                } else if (!IslandPrefs.notifyNew(context)) {
                    report(context, "The switch is off")
                }
                delay(POLL_MS)
                continue
            }

            var wait = POLL_MS

            try {
                val files = withContext(Dispatchers.IO) { offeredFiles(pairing) }
                LinkState.waiting = files

                val fresh = files.filter { it.id !in known }
                // Replaced each round, so with known {a, b} and files {b, c}, only c is fresh and
                // known becomes {b, c}; a file that vanishes and returns is announced again.
                known = files.map { it.id }.toSet()

                if (fresh.isNotEmpty()) {
                    notify(
                        context,
                        NOTIFY_FILES,
                        "Files from your Mac",
                        fresh.joinToString { safeName(it.name) },
                        ACTION_GET,
                    )
                }

                // A failed clipboard pull only skips the clipboard check for this round.
                val text = try {
                    withContext(Dispatchers.IO) { LinkProtocol.call(pairing, "pull").optString("text") }
                } catch (e: LinkError) {
                    null
                }
                // Only the hash is kept, so clipboard changes are detected without holding the
                // text between rounds.
                val clip = text?.hashCode()
                // On the first successful pull primed is false, so no notice is posted; later
                // pulls notify only when the hash differs.
                if (primed && clip != null && clip != knownClipboard) {
                    notify(context, NOTIFY_CLIPBOARD, "New copy on your Mac", "Tap to copy it to this phone", ACTION_GET_TEXT)
                }
                // Primed only once a clipboard has been learned.
                if (clip != null) {
                    knownClipboard = clip
                    primed = true
                }

                report(context, "OK, ${files.size} file(s) waiting on the Mac")
            } catch (e: LinkError) {
                report(context, e.message ?: "")
                // Errors from the file listing land here, and the next poll waits thirty seconds
                // instead of five.
                wait = ERROR_RETRY_MS
            } catch (e: JSONException) {
                report(context, "Unreadable reply from the Mac")
                wait = ERROR_RETRY_MS
            }

            delay(wait)
        }
    }

    private fun report(context: Context, message: String) {
        // Mention it when notifications are disabled, since then nothing new would be announced.
        val maySay = context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        val note = if (maySay) "" else " \u00b7 notifications are off for PunchLink"
        setStatus("${DateFormat.getTimeInstance().format(Date())} \u00b7 $message$note")
    }

    /**
     * Posts a notification that opens the download screen for [ACTION_GET] and the copy screen
     * otherwise.
     */
    private fun notify(context: Context, id: Int, title: String, content: String, action: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Creating the channel on every post keeps it present before use; a repeated call with the
        // same id adds no second channel.
        nm.createNotificationChannel(
            NotificationChannel("mac-new", "New from your Mac", NotificationManager.IMPORTANCE_HIGH),
        )
        val intent = Intent(context, if (action == ACTION_GET) DownloadActivity::class.java else CopyActivity::class.java)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The notification id is used as the request code, giving each kind of notice its own
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = Notification.Builder(context, "mac-new")
            .setSmallIcon(R.drawable.ic_stat_link)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        if (action == ACTION_GET_TEXT) {
            builder.addAction(Notification.Action.Builder(null, "Copy", pendingIntent).build())
        }
        // A fixed id per kind replaces the earlier notice of that kind instead of stacking new
        // ones.
        nm.notify(id, builder.build())
    }

    fun stopped() {
        setStatus(null)
    }
}
