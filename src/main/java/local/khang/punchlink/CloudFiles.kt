/*
 * Moves files between phone and Mac through the pairing's relay, encrypting every piece locally.
 * Each file sits under a direction and an id, as numbered chunks plus a metadata part "m". upload
 * writes the chunks and then the metadata. The phone side lists offers, reads each offer's
 * metadata, fetches chunks by number and can delete the file. Every HTTP call goes through
 * request, which turns transport and status failures into LinkError.
 */
package local.khang.punchlink

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

// Files are stored on the relay, encrypted here.
object CloudFiles {
    const val TO_MAC = "to-mac"
    const val TO_PHONE = "to-phone"

    /** The AAD binds the direction, the file id and the chunk number. */
    private fun aad(direction: String, id: String, part: String): String = "pl1:blob:$direction:$id:$part"

    /**
     * Builds the URL from the relay base and a room derived from the key. Any IOException or
     * non-2xx status becomes a LinkError, so callers only ever catch LinkError.
     */
    private fun request(pairing: Pairing, method: String, path: String, body: ByteArray? = null): ByteArray {
        val base = pairing.relay ?: throw LinkError("No relay in this pairing. Scan the QR code again.")
        val url = "$base/v1/rooms/${RelayKeys.room(pairing.key)}/$path"
        val (status, data) = try {
            LinkProtocol.http(method, url, body)
        } catch (_: IOException) {
            throw LinkError("Lost the connection to the relay.")
        }
        if (status !in 200..299) {
            throw LinkError(
                when (status) {
                    404 -> "The relay doesn't have that file (still uploading, or expired)."
                    429 -> "The relay's daily upload limit is reached."
                    else -> "Relay error $status."
                },
            )
        }
        return data
    }

    /**
     * Seals with the AAD for this exact direction, id and part, so get must ask for the same
     * triple to open it.
     */
    private fun put(pairing: Pairing, direction: String, id: String, part: String, plain: ByteArray) {
        request(pairing, "PUT", "blob/$direction/$id/$part", LinkProtocol.seal(pairing.key, plain, aad(direction, id, part)))
    }

    private fun get(pairing: Pairing, direction: String, id: String, part: String): ByteArray {
        val blob = request(pairing, "GET", "blob/$direction/$id/$part")
        // Both exception types mean the blob did not open, and they are reported with the same
        // message.
        return try {
            LinkProtocol.open(pairing.key, blob, aad(direction, id, part))
        } catch (_: GeneralSecurityException) {
            throw LinkError("A file from the relay failed its check.")
        } catch (_: IllegalArgumentException) {
            throw LinkError("A file from the relay failed its check.")
        }
    }

    /** Phone → Mac: push a file up through the relay. */
    fun upload(pairing: Pairing, file: OutgoingFile, id: String, batch: String, count: Int, progress: (Int) -> Unit) {
        var index = 0
        forEachChunk(file) { offset, buffer, read ->
            put(pairing, TO_MAC, id, index.toString(), buffer.copyOf(read))
            index++
            progress(if (file.size == 0L) 100 else ((offset + read) * 100 / file.size).toInt())
        }
        // The metadata goes last, once the chunk count is known.
        put(
            pairing, TO_MAC, id, "m",
            JSONObject().put("name", file.name).put("size", file.size)
                .put("chunks", index).put("ts", System.currentTimeMillis())
                .put("batch", batch).put("count", count)
                .toString().toByteArray(Charsets.UTF_8),
        )
    }

    /** Mac → phone: files waiting at the relay, UUID names only, garbage ignored. */
    fun offers(pairing: Pairing): List<Offer> {
        val list = try {
            JSONObject(request(pairing, "GET", "blob/$TO_PHONE").toString(Charsets.UTF_8))
                .getJSONArray("files").let { a -> (0 until a.length()).map { a.getString(it) } }
        } catch (e: JSONException) {
            throw LinkError("Unreadable reply from the relay.")
        }
        // Names that aren't UUIDs are skipped, and an offer whose metadata fails to fetch, open or
        // parse is dropped rather than failing the whole list.
        return list.filter { runCatching { UUID.fromString(it) }.isSuccess }
            .mapNotNull { id ->
                runCatching {
                    val m = JSONObject(get(pairing, TO_PHONE, id, "m").toString(Charsets.UTF_8))
                    Offer(id, m.getString("name"), m.getLong("size"))
                }.getOrNull()
            }
    }

    /**
     * n becomes the part name, in the same decimal form upload uses for its chunk indexes.
     */
    fun chunk(pairing: Pairing, id: String, n: Long): ByteArray = get(pairing, TO_PHONE, id, n.toString())

    /**
     * Removes the whole to-phone entry for the id, not a single chunk.
     */
    fun delete(pairing: Pairing, id: String) {
        request(pairing, "DELETE", "blob/$TO_PHONE/$id")
    }
}
