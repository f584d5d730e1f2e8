package local.khang.punchlink

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Punch Link, phone side: exchange a JSON request for a JSON reply over the
 * sealed TCP framing (plus optional trailing bytes for file send/fetch),
 * either directly to the Mac or through the pairing's relay, trying the
 * routes in order until one answers.
 */
object LinkProtocol {
    const val WRONG_KEY = "The Mac closed the connection. Scan the QR code again."

    // Frame size caps; they also keep a corrupt length from allocating huge buffers.
    private const val MAX_FRAME = 1_000_000           // ordinary frame
    private const val MAX_BULK_FRAME = 4_204_096      // frames carrying files

    private class RelayError(msg: String) : Exception(msg)

    /**
     * Reply bytes split into (json, trailing). A reply starting with a zero
     * byte carries a 4-byte big-endian JSON length, the JSON, then trailing
     * bytes; any other reply is bare JSON.
     */
    private fun splitReply(plain: ByteArray): Pair<JSONObject, ByteArray?> {
        /**
         * A bare JSON reply starts with '{', never a zero byte, so a leading zero marks the
         * length-prefixed form. Because that byte is zero, the length read here is below 2^24.
         */
        if (plain.isNotEmpty() && plain[0].toInt() == 0) {
            val jlen = ByteBuffer.wrap(plain).int  // bytes 0..3
            if (jlen < 0 || 4 + jlen > plain.size) throw IOException("Bad reply")
            val json = JSONObject(String(plain, 4, jlen))
            return Pair(json, plain.copyOfRange(4 + jlen, plain.size))
        }
        return Pair(JSONObject(String(plain, Charsets.UTF_8)), null)
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, aad: String): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The AAD differs by direction ("pl1:req" / "pl1:res"), so a sealed request can't be
            // opened as a reply. Kotlin's toByteArray() encodes it as UTF-8.
            updateAAD(aad.toByteArray())
        }

    // While relayFirstUntil lies in the future the relay is tried before the
    // direct routes; a direct success clears it.
    @Volatile
    private var relayFirstUntil = 0L    // epoch ms; while in future, try relay first
    @Volatile var alwaysCloud = false  // user: use only the cloud when one is configured
    @Volatile var lastViaRelay = false

    fun forgetRoute() {
        relayFirstUntil = 0L
    }

    /** Where to reach the Mac: remembered address, then the pairing's hosts, then a scan. */
    fun directTargets(pairing: Pairing): Sequence<Pair<String, Int>> =
        sequence<Pair<String, Int>> {
            MacFinder.remembered()?.let { yield(it) }
            for (host in pairing.hosts) yield(Pair(host, pairing.port))
            yieldAll(MacFinder.search())
        }.distinct()

    /**
     * One request/reply on a pairing. Returns the reply JSON.
     * Tries the routes in turn, the relay first for a while after a reply
     * came through it. Throws LinkError (Mac refused, request too large) or
     * LinkUnreachable (no route answered).
     */
    fun call(pairing: Pairing, type: String, text: String? = null,
             extra: Map<String, Any?> = emptyMap(),
             relay: Boolean = false): JSONObject =
        exchange(pairing, type, text, extra, relay, false, null, 0, routes(pairing, relay), remember = true).first

    /**
     * File send/fetch: one sealed frame each way, over direct routes only
     * (expect LinkUnreachable off-network).
     * [extra] rides in the JSON (e.g. name, dir); [upload]/[uploadLength]
     * upload a buffer; a returned trailing is the downloaded file.
     */
    fun callBulk(pairing: Pairing, type: String, extra: Map<String, Any?>,
                 upload: ByteArray? = null, uploadLength: Int = (upload?.size ?: 0))
        : Pair<JSONObject, ByteArray?> =
        exchange(pairing, type, null, extra, false, true, upload, uploadLength,
            routes(pairing, false), remember = true)

    /** Onboarding: verify one candidate (null = cloud) can really reach the
     *  Mac. Restores the route state afterwards and remembers no address. */
    fun probe(pairing: Pairing, target: Pair<String, Int>?): Result<Unit> {
        // Probing must not change routing for real calls, so the state is restored in finally,
        // whether the probe succeeds or fails.
        val saveUntil = relayFirstUntil
        val saveVia = lastViaRelay
        return try {
            exchange(pairing, "files", null, emptyMap(), relay = target == null,
                bulk = false, upload = null, uploadLength = 0,
                targets = sequenceOf(target), remember = false)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            relayFirstUntil = saveUntil
            lastViaRelay = saveVia
        }
    }

    /** Routes in order of preference; null stands for the relay. */
    private fun routes(pairing: Pairing, relay: Boolean): Sequence<Pair<String, Int>?> =
        sequence<Pair<String, Int>?> {
            val relayBase = if (relay) pairing.relay else null
            // With the cloud forced and a relay configured, the relay is the only route tried.
            if (relayBase != null && alwaysCloud) {
                yield(null)
                return@sequence
            }
            val relayFirst = relayBase != null && System.currentTimeMillis() < relayFirstUntil
            if (relayFirst) yield(null)
            MacFinder.remembered()?.let { yield(it) }
            for (host in pairing.hosts) yield(Pair(host, pairing.port))
            // When the relay isn't preferred, it goes after the known addresses and before the
            // network scan.
            if (relayBase != null && !relayFirst) yield(null)
            yieldAll(MacFinder.search())
        }.distinct()

    private fun exchange(pairing: Pairing, type: String, text: String?,
                         extra: Map<String, Any?>, relay: Boolean, bulk: Boolean,
                         upload: ByteArray?, uploadLength: Int,
                         targets: Sequence<Pair<String, Int>?>,
                         remember: Boolean): Pair<JSONObject, ByteArray?> {
        val relayBase = if (relay) pairing.relay else null   // null = direct-only
        var lastError: Exception? = null
        var relayMsg: String? = null
        for (target in targets) {
            try {
                val rid = UUID.randomUUID().toString()
                val msg = JSONObject()
                    .put("id", rid).put("ts", System.currentTimeMillis())
                    .put("type", type)
                if (text != null) msg.put("text", text)
                extra.forEach { (k, v) -> msg.put(k, v) }
                if (bulk) msg.put("bulk", true)
                var plain = msg.toString().toByteArray(Charsets.UTF_8)
                if (upload != null) {
                    // Request trailing framing: uint32 BE JSON length, the JSON, trailing.
                    plain = ByteBuffer.allocate(4 + plain.size + uploadLength)
                        .putInt(plain.size).put(plain).put(upload, 0, uploadLength).array()
                }
                val sealed = seal(pairing.key, plain, "pl1:req")
                // Check the size before sending anything.
                if (sealed.size > if (bulk) MAX_BULK_FRAME else MAX_FRAME)
                    throw LinkError("Too large to send (limit about 1 MB).")
                val response = if (target == null) viaRelay(pairing, relayBase!!, sealed)
                               else direct(target, sealed, bulk)
                val (json, trailing) = splitReply(open(pairing.key, response, "pl1:res"))
                // A fresh id per attempt ties the reply to this request, so a replayed or stale
                // reply that opens under the key is still rejected.
                if (json.getString("re") != rid) throw IOException("Reply doesn't match the request")
                lastViaRelay = target == null
                if (target == null) {
                    // That is two minutes.
                    relayFirstUntil = System.currentTimeMillis() + 120_000  // try the relay first for a while
                } else {
                    relayFirstUntil = 0L
                    // When the address is one the pairing already lists, null is passed rather
                    // than that address.
                    if (remember) MacFinder.remember(
                        if (target.first in pairing.hosts && target.second == pairing.port) null else target)
                }
                if (!json.getBoolean("ok")) throw LinkError(json.optString("error", "The Mac refused."))
                return Pair(json, trailing)
            } catch (e: LinkError) {
                // Later routes reach the same Mac, so a refusal or oversize error ends the loop at
                // once.
                throw e                                  // Mac answered; another IP can't help
            } catch (e: RelayError) {
                // Clearing relayFirstUntil makes the next call try the direct routes first. This
                // route's reason is kept for the final error.
                relayFirstUntil = 0L; relayMsg = e.message   // reason if everything fails
            } catch (e: AEADBadTagException) {
                // AEADBadTagException isn't an IOException and sets no relay message, even when it
                // came through the relay.
                lastError = e    // reply failed to open: try the other routes anyway
            } catch (e: IOException) {
                if (target == null) {
                    relayFirstUntil = 0L
                    // This replaces any earlier relay message.
                    relayMsg = "Can't reach your Mac or the relay. Check the phone's internet."
                } else lastError = e
            }
        }
        // EOFException means the Mac closed the socket before sending a 4-byte length, so the
        // wrong-key hint wins over any relay message. Only the last direct failure counts.
        val reason = if (lastError is EOFException) WRONG_KEY
            else relayMsg ?: "Can't reach the Mac. Check Phone link is on and both use the same network or Tailscale."
        throw LinkUnreachable(reason)
    }

    /** AES-GCM with a random 12-byte nonce; returns nonce + ciphertext. */
    fun seal(key: ByteArray, plain: ByteArray, aad: String): ByteArray {
        // Each seal gets a new random nonce, because GCM must never reuse a nonce under the same
        // key.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plain)
    }

    fun open(key: ByteArray, sealed: ByteArray, aad: String): ByteArray {
        // The layout is a 12-byte nonce, then the ciphertext with its 16-byte tag.
        val nonce = sealed.copyOf(12)
        return cipher(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(sealed, 12, sealed.size - 12)
    }

    private fun direct(target: Pair<String, Int>, sealed: ByteArray, bulk: Boolean): ByteArray =
        Socket().use { sock ->
            sock.connect(InetSocketAddress(target.first, target.second), 1500)
            sock.soTimeout = 5000
            DataOutputStream(sock.getOutputStream()).also { it.writeInt(sealed.size); it.write(sealed); it.flush() }
            val dis = DataInputStream(sock.getInputStream())
            // readInt throws EOFException if the peer closes first. That feeds the wrong-key
            // message.
            val length = dis.readInt()
            // 29 = 12-byte nonce + 16-byte GCM tag + at least one byte of reply:
            // a shorter frame can't be a reply, so treat it as no connection.
            if (length < 29 || length > (if (bulk) MAX_BULK_FRAME else MAX_FRAME))
                throw IOException("Bad reply")
            ByteArray(length).also { dis.readFully(it) }
        }

    private fun viaRelay(pairing: Pairing, base: String, sealed: ByteArray): ByteArray {
        val (code, body) = http("POST", "$base/v1/rooms/${RelayKeys.room(pairing.key)}/request", sealed)
        when (code) {
            // Only 200 carries a body. It must fit 29..MAX_FRAME bytes, since the relay is used
            // only for non-bulk calls.
            200 -> if (body.size !in 29 until MAX_FRAME + 1) throw IOException("Bad reply")
            404 -> throw RelayError("The relay doesn't know your Mac yet. Check the relay is on in Punch Monitor.")
            429 -> throw RelayError("Too many requests through the relay. Wait a minute.")
            503 -> throw RelayError("Your Mac isn't connected to the relay (asleep or off?).")
            504 -> throw RelayError("Your Mac didn't answer through the relay.")
            else -> throw RelayError("Relay error $code.")
        }
        return body
    }

    fun http(method: String, url: String, body: ByteArray? = null): Pair<Int, ByteArray> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                // A redirect is not followed. It reaches viaRelay as "Relay error 3xx".
                instanceFollowRedirects = false
                connectTimeout = 5000; readTimeout = 30000
                if (body != null) { doOutput = true; setFixedLengthStreamingMode(body.size) }
            }
            body?.let { conn.outputStream.use { os -> os.write(it) } }
            val code = conn.responseCode
            // Bodies of non-200 replies are discarded.
            if (code != 200) return Pair(code, ByteArray(0))
            return Pair(code, conn.inputStream.use { inp ->
                val buf = ByteArrayOutputStream()
                val chunk = ByteArray(16384)
                while (true) {
                    val n = inp.read(chunk)
                    if (n < 0) break
                    buf.write(chunk, 0, n)
                    // This is checked after each chunk, so up to one chunk beyond 2,000,000 bytes
                    // may be read before it throws.
                    if (buf.size() > 2_000_000) throw IOException("Reply too large")
                }
                buf.toByteArray()
            })
        } finally {
            conn.disconnect()
        }
    }
}

/**
 * Set from the "bulk" flag of the last accepted announcement and read by sendFile, so every later
 * file follows the latest answer.
 */
@Volatile private var macStreams = false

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
            "accepted" -> { macStreams = answer.optBoolean("bulk"); return }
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
    if (macStreams && file.size > 0) { streamUp(pairing, file, transfer, progress); return }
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
