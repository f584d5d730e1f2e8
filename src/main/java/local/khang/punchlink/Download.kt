package local.khang.punchlink

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Drop control and format characters, replace path separators, trim leading dots and spaces.
fun safeName(name: String): String {
    val shown = name.filter { !it.isISOControl() && it.category != CharCategory.FORMAT }
    // "../a" becomes "_a"; a name with nothing left becomes "file".
    return shown.replace('/', '_').replace('\\', '_').trimStart('.', ' ').ifEmpty { "file" }
}

fun offeredFiles(pairing: Pairing, relay: Boolean = false): List<Offer> {
    val files = try {
        LinkProtocol.call(pairing, "files").optJSONArray("files")
    } catch (error: LinkUnreachable) {
        // Listing falls back to the cloud only when the caller asks and a relay is paired.
        if (!relay || pairing.relay == null) throw error
        return CloudFiles.offers(pairing)
    } catch (error: LinkError) {
        // A desktop without file sharing: it's empty, not broken.
        if (error.message?.startsWith("Unknown request") == true) null else throw error
    }
    // A missing array gives an empty list.
    return (0 until (files?.length() ?: 0)).map {
        with(files!!.getJSONObject(it)) { Offer(getString("id"), getString("name"), getLong("size")) }
    }
}

// Creates the file inside a folder picked through the document tree.
private fun createIn(context: Context, folder: Uri, name: String): Uri? {
    val parent = DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
    val type = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
    return DocumentsContract.createDocument(context.contentResolver, parent, type ?: "application/octet-stream", name)
}

// Downloads land in the picked folder, or in Download/PunchLink through MediaStore.
// When the desktop is out of reach and a relay is paired, the file comes
// through the cloud, and the cloud copy is deleted afterwards.
// On success we report whether the file was taken from the cloud.
fun download(
    context: Context,
    pairing: Pairing,
    offer: Offer,
    folder: Uri?,
    progress: (Int) -> Unit,
): Boolean {
    // A negative size would break the progress math and the end test of the chunk loop.
    if (offer.size < 0) throw LinkError("${offer.name} has a bad size.")
    val resolver = context.contentResolver
    val name = safeName(offer.name)
    val target = try {
        if (folder != null) createIn(context, folder, name)
        else {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/PunchLink")
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        }
    } catch (error: IOException) {
        null
    } catch (error: SecurityException) {
        null
    } ?: throw LinkError("Couldn't create $name there.")
    var usingCloud = false
    try {
        try {
            // With alwaysCloud set, the desktop is never asked and the file comes only from the
            // relay.
            usingCloud = pairing.relay != null && LinkProtocol.alwaysCloud
            if (usingCloud) checkCloudAllowed(offer)
            val sink = resolver.openOutputStream(target) ?: throw LinkError("Couldn't write $name.")
            sink.use { output ->
                var offset = 0L
                // If the stream breaks partway, offset keeps the bytes already written, and the
                // chunk loop below resumes from there.
                if (!usingCloud && offer.size > 0) try {
                    var lastPercent = -1
                    // A separate thread writes to the file while the network keeps reading.
                    val queue = ArrayBlockingQueue<ByteArray>(16)
                    val failure = AtomicReference<Throwable>()
                    val finished = AtomicBoolean()
                    val writer = Thread {
                        try {
                            while (true) {
                                // The timeout lets the writer see finished; it stops only once the
                                // queue is empty and no more pieces are coming.
                                val piece = queue.poll(50, TimeUnit.MILLISECONDS)
                                if (piece != null) output.write(piece)
                                else if (finished.get()) break
                            }
                        } catch (error: Throwable) {
                            failure.set(error)
                        }
                    }
                    writer.start()
                    try {
                        LinkProtocol.streamDown(pairing, offer, 0) { piece ->
                            while (!queue.offer(piece, 50, TimeUnit.MILLISECONDS)) {
                                failure.get()?.let { throw it }
                            }
                            failure.get()?.let { throw it }
                            offset += piece.size
                            // Size is above zero here, so this can't divide by zero; 512 of 2048
                            // bytes gives 25.
                            val percent = (offset * 100 / offer.size).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress(percent)
                            }
                        }
                    } finally {
                        // The writer must stop before sink.use closes the output it writes to.
                        finished.set(true)
                        writer.join()
                    }
                    // Catches a write that failed after the last piece was queued.
                    failure.get()?.let { throw it }
                } catch (error: LinkUnreachable) {
                    if (pairing.relay == null) throw error
                    checkCloudAllowed(offer)
                    usingCloud = true
                } catch (error: LinkError) {
                    if (error.message?.startsWith("Unknown request") != true) throw error
                    // A desktop without streaming: the chunk requests below.
                }
                while (offset < offer.size) {
                    // Ask the desktop for the next chunk, or the cloud once it's unreachable.
                    var bytes: ByteArray? = null
                    if (!usingCloud) try {
                        val (header, blob) = LinkProtocol.callBulk(pairing, "chunk", mapOf(
                            "transfer" to offer.id, "offset" to offset))
                        bytes = blob ?: Base64.decode(header.optString("data"), Base64.DEFAULT)
                    } catch (error: LinkUnreachable) {
                        if (pairing.relay == null) throw error
                        checkCloudAllowed(offer)
                        usingCloud = true
                    }
                    // The cloud stores the file in 600,000-byte chunks, so offset 1,200,000 asks
                    // for chunk 2. When the desktop stopped partway into a chunk, the part already
                    // written is skipped.
                    if (bytes == null) bytes = CloudFiles.chunk(pairing, offer.id, offset / CHUNK)
                        .let { it.copyOfRange(minOf((offset % CHUNK).toInt(), it.size), it.size) }
                    // An empty chunk would loop forever, and overshooting means the sizes
                    // disagree.
                    if (bytes.isEmpty() || offset + bytes.size > offer.size) {
                        throw LinkError("$name arrived incomplete.")
                    }
                    output.write(bytes)
                    offset += bytes.size
                    progress((offset * 100 / offer.size).toInt())
                }
            }
            // Only MediaStore entries were marked pending; clearing the flag makes the file
            // visible.
            if (folder == null) {
                val done = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                resolver.update(target, done, null, null)
            }
        } catch (error: IOException) {
            throw LinkError("Couldn't save $name. Is the phone out of space?")
        }
    } catch (error: Throwable) {
        // Remove the partial file: no half downloads.
        runCatching {
            if (folder == null) resolver.delete(target, null, null)
            else DocumentsContract.deleteDocument(resolver, target)
        }
        throw error
    }
    // Runs only after the file is complete; if this throws, the saved file is kept.
    if (!usingCloud) LinkProtocol.call(pairing, "done", extra = mapOf("transfer" to offer.id))
    else {
        // Best effort.
        runCatching { LinkProtocol.call(pairing, "done", extra = mapOf("transfer" to offer.id), relay = true) }
        runCatching { CloudFiles.delete(pairing, offer.id) }
    }
    return usingCloud
}

// The cloud only carries files up to 25 MB.
private fun checkCloudAllowed(offer: Offer) {
    // 25 * 1024 * 1024 = 26,214,400 bytes; a file exactly that size is still allowed.
    if (offer.size > RELAY_FILE_LIMIT) {
        throw LinkError("This file is over 25 MB: download it on the same network or Tailscale.")
    }
}
