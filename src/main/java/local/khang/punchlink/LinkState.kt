package local.khang.punchlink

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import org.json.JSONException

object LinkState {
    const val CANCELLED = "Cancelled."

    var pairing by mutableStateOf<Pairing?>(null)
        private set
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set
    var unreachable by mutableStateOf(false)
        private set
    val clips = mutableStateListOf<Clip>()

    /** The running transfer, while one runs. */
    data class Transfer(val progress: Float)
    var transfer by mutableStateOf<Transfer?>(null)
        private set

    /** Files the Mac offered on the last receive. */
    var offered by mutableStateOf<List<Offer>>(emptyList())

    /** Offers that have not been downloaded yet. */
    var waiting by mutableStateOf<List<Offer>>(emptyList())

    val scope = MainScope()

    fun load(context: Context) {
        pairing = Pairing.load(context)
        // The value is read from the same "pairing" preferences file that setAlwaysCloud writes.
        LinkProtocol.alwaysCloud = context.getSharedPreferences("pairing", Context.MODE_PRIVATE).getBoolean("alwaysCloud", false)
    }

    fun setAlwaysCloud(context: Context, on: Boolean) {
        LinkProtocol.alwaysCloud = on
        context.getSharedPreferences("pairing", Context.MODE_PRIVATE).edit().putBoolean("alwaysCloud", on).apply()
    }

    fun pair(context: Context, value: Pairing?) {
        Pairing.save(context, value)
        pairing = value
        message = null
        // Offers from the previous pairing are dropped.
        waiting = emptyList()
    }

    suspend fun send(context: Context) {
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip
        // EXTRA_IS_SENSITIVE exists from API 33. Older versions, or a clip without extras, count
        // as not sensitive.
        val sensitive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            clip?.description?.extras
                ?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true
        if (sensitive) {
            message = "Not sent: this clip is marked sensitive (password)."
            return
        }
        // Only the first item's text is sent.
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        if (text.isNullOrEmpty()) {
            message = "No text on this phone's clipboard."
            return
        }
        exchange { p ->
            LinkProtocol.call(p, "push", text, relay = true)
            // This is read straight after the call and captured, so the published lambda reports
            // this push's route, not a later call's.
            val viaRelay = LinkProtocol.lastViaRelay
            {
                add(Clip(text, if (viaRelay) "Sent to Mac \u00b7 cloud" else "Sent to Mac"))
                message = "Sent to your Mac" + (if (viaRelay) " (via cloud)" else "") + "."
            }
        }
    }

    /** Accept and save offers. A null folder means PunchLink's own Download folder. */
    suspend fun download(context: Context, offers: List<Offer>, folder: Uri? = null) {
        val app = context.applicationContext
        // takePersistableUriPermission may throw; the download then goes on without it.
        val durable = folder?.let {
            runCatching {
                app.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }.isSuccess
        } == true
        var relayed = false // any file this batch may have come through the cloud
        val outcome = exchange { p ->
            offers.forEachIndexed { index, offer ->
                val label = if (offers.size > 1) " (${index + 1}/${offers.size})" else ""
                val viaRelay = local.khang.punchlink.download(app, p, offer, folder) { percent ->
                    checkCancel()
                    transfer = Transfer(percent / 100f)
                    message = "Getting ${offer.name}$label\u2026 $percent%"
                    Transfers.progress(app, "Getting ${offer.name}$label", percent)
                }
                // One relayed file is enough to mark the whole batch as via cloud.
                relayed = relayed || viaRelay
            }
            val saved = folder?.let { "the folder you picked" } ?: "Download/PunchLink"
            {
                // Offers are matched by id, so only the files in this batch leave the waiting
                // list.
                waiting = waiting.filterNot { w -> offers.any { it.id == w.id } }
                message = "Saved ${offers.size} file(s) to $saved" +
                    if (relayed) " (via cloud)." else "."
            }
        }
        // The permission on the picked folder is only held for the batch.
        if (durable) {
            runCatching {
                app.contentResolver.releasePersistableUriPermission(
                    folder!!,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
        // Null means exchange never ran, either because there was no pairing or a transfer was
        // busy, so no result notification is posted.
        if (outcome != null) {
            val routing = if (relayed) " \u00b7 via cloud" else ""
            if (outcome) {
                Transfers.result(
                    app, (folder?.let { "Saved to the folder you picked" }
                        ?: "Saved to Download/PunchLink") + routing,
                    offers.joinToString { safeName(it.name) } +
                        StreamStats.summary.takeIf { it.isNotEmpty() }?.let { "\n$it" }.orEmpty(),
                    folder == null
                )
            } else if (message == CANCELLED) {
                Transfers.result(
                    app, "Cancelled",
                    "Finished files stay; the unfinished one was deleted."
                )
            } else Transfers.result(app, "Download failed", message.orEmpty())
        }
    }

    /** Ask the Mac for its clipboard. Files the Mac offers take precedence and become the
     *  offer list; [textOnly] skips them. */
    suspend fun receive(context: Context, textOnly: Boolean = false): Boolean? =
        exchange { p ->
            // A pending offer list wins over a pull.
            val files = if (textOnly) emptyList() else offeredFiles(p, true)
            if (files.isNotEmpty()) {
                // Offered files replace the pull entirely, and no text is fetched in this case.
                return@exchange { offered = files; waiting = files }
            }
            val reply = LinkProtocol.call(p, "pull", relay = true)
            val viaRelay = LinkProtocol.lastViaRelay
            // A reply without "text" is treated as a failure, not as an empty clipboard.
            val text = if (reply.has("text")) reply.getString("text") else {
                throw LinkError("The Mac sent nothing.")
            }
            {
                context.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("From Mac", text))
                add(Clip(text, if (viaRelay) "From Mac \u00b7 cloud" else "From Mac"))
                message = "Copied from your Mac" + if (viaRelay) " (via cloud)." else "."
            }
        }

    /** Send files (and optionally text) that another app handed to PunchLink over the share
     *  sheet. */
    suspend fun share(context: Context, shared: Shared) {
        val app = context.applicationContext
        // Names of the files in the batch, for the notification.
        var names = ""
        var viaRelay = false
        val outcome = exchange { p ->
            shared.text?.let { LinkProtocol.call(p, "push", it, relay = true) }
            // Declared outside the try so that finally cleans up every file prepared so far, even
            // when outgoing() fails partway through the list.
            val items = ArrayList<Pair<String, OutgoingFile>>()
            try {
                shared.files.forEach { uri ->
                    items.add(UUID.randomUUID().toString() to outgoing(context, uri))
                }
                if (items.isNotEmpty()) {
                    names = items.joinToString { it.second.name }
                    message = "Waiting for your Mac: click Accept on the notch…"
                    Transfers.progress(app, "Click Accept on your Mac's notch", -1)
                    // Cloud opt-in: upload right away instead of waiting on a direct connection.
                    if (p.relay != null && LinkProtocol.alwaysCloud) {
                        viaRelay = true
                    } else {
                        try {
                            LinkProtocol.waitForAccept(p, items)
                        } catch (e: LinkUnreachable) {
                            // Without a relay there is nowhere to fall back to, so the unreachable
                            // error is passed on. With one, the batch goes to the cloud.
                            if (p.relay == null) throw e
                            viaRelay = true
                        }
                    }
                    // The cloud relay takes files up to 25 MB; name the first one over it.
                    if (viaRelay) items.firstOrNull { it.second.size > RELAY_FILE_LIMIT }?.let {
                        throw LinkError(
                            it.second.name + " is over 25 MB: it needs the same network or " +
                                "Tailscale, not the cloud relay."
                        )
                    }
                }
                // One transfer id for the whole batch on the cloud relay.
                val batchId = UUID.randomUUID().toString()
                // Send over the same transport the accept came over.
                items.forEachIndexed { index, (id, f) ->
                    val label = if (items.size > 1) " (${index + 1}/${items.size})" else ""
                    val onProgress: (Int) -> Unit = { percent ->
                        checkCancel()
                        transfer = Transfer(percent / 100f)
                        message = "Sending ${f.name}$label\u2026 $percent%"
                        Transfers.progress(app, "Sending ${f.name}$label", percent)
                    }
                    if (viaRelay) CloudFiles.upload(p, f, id, batchId, items.size, onProgress)
                    else LinkProtocol.sendFile(p, f, id, onProgress)
                }
            } catch (e: SecurityException) {
                throw LinkError("Android withdrew access to the file. Share it again.")
            } catch (e: IOException) {
                throw LinkError("Couldn't read the file.")
            } finally {
                items.forEach { it.second.cleanUp() }
            }
            {
                message = when {
                    shared.files.isEmpty() -> "Sent to your Mac."
                    viaRelay -> "Uploaded ${shared.files.size} file(s) (via cloud). " +
                        "Accept on your Mac when it asks (kept for 3 hours)."
                    else -> "Sent ${shared.files.size} file(s) to your Mac."
                }
            }
        }
        // When nothing ran unpaired, message holds the pairing prompt. Otherwise another transfer
        // is running, and message is its progress.
        if (outcome == null) {
            Transfers.result(app, "Not sent", if (pairing == null) message.orEmpty() else "Another transfer is still running.")
        } else if (!outcome) {
            if (message == CANCELLED) Transfers.result(
                app, "Cancelled", "The Mac deletes the unfinished file within 10 minutes."
            ) else Transfers.result(
                app, "Sending failed", message.orEmpty()
            )
        } else if (shared.files.isEmpty()) {
            Transfers.result(app, "Sent to your Mac", "Copied to its clipboard.")
        } else if (viaRelay) {
            Transfers.result(
                app, "Uploaded, waiting for your Mac · via cloud",
                "$names: click Accept there within 3 hours."
            )
        } else Transfers.result(
            app, "Saved on your Mac",
            names +
                StreamStats.summary.takeIf { it.isNotEmpty() }?.let { "\n$it" }.orEmpty()
        )
    }

    /**
     * cancel() writes this from the UI, while checkCancel() reads it from inside progress
     * callbacks on the IO thread.
     */
    @Volatile
    private var cancelRequested = false

    /** Ask the running transfer to stop; progress callbacks check it via [checkCancel]. */
    fun cancel() {
        // Outside a transfer a cancel is ignored, and the next exchange clears the flag anyway.
        if (busy) cancelRequested = true
    }

    fun checkCancel() {
        if (cancelRequested) throw LinkError(CANCELLED)
    }

    /** Runs [work] on the IO dispatcher and invokes the continuation it returns, which
     *  publishes its results; a failure publishes the error here. Returns null when
     *  nothing ran (no pairing, or busy). */
    private suspend fun exchange(work: (Pairing) -> () -> Unit): Boolean? {
        val p = pairing ?: run { message = "Pair with your Mac first."; return null }
        // Nothing is started while a transfer is running. Unlike a missing pairing, a busy refusal
        // sets no message.
        if (busy) return null
        busy = true
        // This clears a cancel left over from an earlier transfer, so it cannot stop this one.
        cancelRequested = false
        StreamStats.summary = ""
        message = null
        unreachable = false
        return try {
            // The work runs on the IO dispatcher, but the lambda it returns runs back on the
            // caller's context. This keeps every Compose state write out of the background thread.
            val publish = withContext(Dispatchers.IO) { work(p) }
            publish()
            true
        } catch (e: LinkError) {
            // A cancel ends up here as LinkError(CANCELLED), so callers detect it by comparing
            // message with CANCELLED.
            message = e.message
            // Knowing nobody answered is different from a rejected reply.
            unreachable = e is LinkUnreachable
            false
        } catch (e: JSONException) {
            message = "Unreadable reply from your Mac."
            false
        } finally {
            // Other exceptions propagate to the caller, but busy is still cleared.
            busy = false
            transfer = null
        }
    }

    /** Puts [clip] on top of the history, dropping an older entry with the same text and
     *  keeping at most 20. */
    private fun add(clip: Clip) {
        // Entries with the same text are removed first, so a repeated clip moves to the top
        // instead of appearing twice.
        clips.removeAll { it.text == clip.text }
        clips.add(0, clip)
        // History is capped at 20 entries, and the oldest are dropped.
        while (clips.size > 20) clips.removeAt(clips.lastIndex)
    }
}
