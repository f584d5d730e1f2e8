@file:JvmName("LinkProtocolKt")

package local.khang.punchlink

import android.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Set from the "bulk" flag of the last accepted announcement and read by sendFile, so every later
 * file follows the latest answer.
 */
@Volatile private var newMac = false

/** Announces the transfer and polls until the Mac accepts or declines it. */
fun LinkProtocol.waitForAccept(
    pairing: Pairing, files: List<Pair<String, OutgoingFile>>,
) {
    if (files.size > 50) throw LinkError("Send at most 50 files at a time.")
    val transfer = UUID.randomUUID().toString()
    val announcement = JSONArray(
        files.map { (id, file) -> JSONObject()
            .put("id", id).put("name", file.name).put("size", file.size) },
    )
    // Polls about once a second for up to 70 s, re-announcing under the same transfer id each
    // time.
    val deadline = System.currentTimeMillis() + 70_000
    while (System.currentTimeMillis() < deadline) {
        LinkState.checkCancel()
        val answer = try {
            call(pairing, "announce", extra = mapOf("transfer" to transfer, "files" to announcement))
        } catch (error: LinkError) {
            // An "Unknown request" reply means the Mac does not handle "announce".
            if (error.message?.startsWith("Unknown request") == true)
                throw LinkError("Update Punch Monitor to send files.")
            throw error
        }
        when (answer.optString("text")) {
            "accepted" -> { newMac = answer.optBoolean("bulk"); return }
            "declined" -> throw LinkError("Not accepted on your Mac.")
        }
        Thread.sleep(1_000)
    }
    throw LinkError("No answer from your Mac.")
}

const val BULK = 4_200_000

/** Bytes per relayed chunk. */
const val CHUNK = 600_000

/** Reads a file chunk-by-chunk; fails if the file changes size while being read. */
fun forEachChunk(file: OutgoingFile, size: Int = CHUNK, use: (Long, ByteArray, Int) -> Unit) {
    val buffer = ByteArray(size)
    file.open().use { stream ->
        var position = 0L
        while (true) {
            var read = 0
            while (read < buffer.size) {
                val got = stream.read(buffer, read, buffer.size - read)
                if (got < 0) break
                read += got
            }
            // Fails if the stream yields more bytes than the recorded size, or ends before
            // reaching it.
            val stop = position + read > file.size || (read == 0 && position < file.size)
            if (stop) throw LinkError("${file.name} changed while sending.")
            use(position, buffer, read)
            // An empty file still passes one zero-length chunk to use(), because 0 + 0 >= 0.
            if (position + read >= file.size) return
            position += read
        }
    }
}

/** Sends one file: streamed when the Mac supports it, otherwise as consecutive relayed chunks. */
fun LinkProtocol.sendFile(pairing: Pairing, file: OutgoingFile, transfer: String, progress: (Int) -> Unit) {
    // Empty files always take the chunked path, which sends exactly one empty chunk.
    if (newMac && file.size > 0) { streamUp(pairing, file, transfer, progress); return }
    forEachChunk(file) { offset, slice, length ->
        call(pairing, "file", extra = mapOf(
            "transfer" to transfer,
            "name" to file.name,
            "offset" to offset,
            "total" to file.size,
            "data" to Base64.encodeToString(slice, 0, length, Base64.NO_WRAP),
        ))
        // Example: offset 600_000 plus length 600_000 of a 1_500_000-byte file gives 80.
        progress(if (file.size != 0L) ((offset + length) * 100 / file.size).toInt() else 100)
    }
}
