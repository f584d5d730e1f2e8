/*
 * Moves a file's raw bytes to or from the Mac over TCP, encrypted with the pairing key. stream
 * tries each direct target in turn, and handshake sends a sealed JSON header and waits for a
 * sealed OK reply before handing the open socket to the caller's block. streamDown then reads
 * length-prefixed sealed pieces until the offered size is reached, and streamUp writes them and
 * waits for one final reply. Each piece is sealed under a label holding the transfer id and a
 * running piece index.
 */
package local.khang.punchlink

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import javax.crypto.AEADBadTagException
import org.json.JSONObject

/** Raw-byte stream: one AEAD seal + framed bytes per piece, not acknowledged
 *  per chunk. */
const val FRAME = 600_000
/**
 * Upper bound on a reply frame's length, checked before the reply buffer is allocated.
 */
private const val MAX_HANDSHAKE = 1_000_000

/**
 * Sealing and I/O failures move on to the next target, but a LinkError such as a refusal ends the
 * loop at once. A failure inside use is not retried, and the socket is closed whether use returns
 * or throws.
 */
fun <T> LinkProtocol.stream(
    pairing: Pairing, type: String, extra: Map<String, Any?>,
    use: (DataInputStream, DataOutputStream, String) -> T,
): T {
    // Keeps only the most recent failure for choosing the message. If there are no targets it
    // stays null, which gives the generic message.
    var last: Exception? = null
    for (target in directTargets(pairing)) {
        // A fresh id for each attempt, which the reply must echo back in "re".
        val id = UUID.randomUUID().toString()
        val (socket, din, dout) = try { handshake(pairing, target, type, extra, id) }
            catch (e: LinkError) { throw e }
            catch (e: AEADBadTagException) { last = e; continue }
            catch (e: IOException) { last = e; continue }
        try { return use(din, dout, id) } finally { socket.close() }
    }
    val msg = when (last) {
        is EOFException -> WRONG_KEY
        else -> "Can't reach the Mac. Check Phone link is on and both use the same network or Tailscale."
    }
    throw LinkUnreachable(msg)
}

/** Connect one target, encrypt + frame the header, and read an OK/error reply —
 *  failing before any payload is queued if it isn't OK. */
private fun LinkProtocol.handshake(
    pairing: Pairing, target: Pair<String, Int>, type: String, extra: Map<String, Any?>,
    id: String,
): Triple<Socket, DataInputStream, DataOutputStream> {
    val socket = Socket()
    // Any failure, a refusal included, closes the socket before rethrowing, so only a successful
    // handshake leaves it open.
    try {
        socket.tcpNoDelay = true
        // The short connect timeout makes dead targets fail fast, and the longer read timeout set
        // after it covers replies and pieces.
        socket.connect(InetSocketAddress(target.first, target.second), 1_500)
        socket.soTimeout = 15_000
        // Big buffers so syscalls are amortized across whole pieces.
        val din = DataInputStream(socket.getInputStream().buffered(256 * 1024))
        val dout = DataOutputStream(socket.getOutputStream().buffered(64 * 1024))
        val header = JSONObject()
            .put("id", id).put("ts", System.currentTimeMillis()).put("type", type)
        for ((k, v) in extra) header.put(k, v)
        val sealed = seal(pairing.key, header.toString().toByteArray(Charsets.UTF_8), "pl1:req")
        dout.writeInt(sealed.size)
        dout.write(sealed)
        dout.flush()
        val reply = readReply(pairing, din, id)
        // Passes the target only when it differs from the pairing's stored host or port, and null
        // otherwise.
        MacFinder.remember(target.takeIf { it.first !in pairing.hosts || it.second != pairing.port })
        if (!reply.getBoolean("ok")) throw LinkError(reply.optString("error", "The Mac refused."))
        return Triple(socket, din, dout)
    } catch (t: Throwable) { socket.close(); throw t }
}

/** Read and authenticate one reply frame ([AEADBadTagException] on tampering). */
private fun LinkProtocol.readReply(pairing: Pairing, din: DataInputStream, id: String): JSONObject {
    val length = din.readInt()
    // Lengths out of range raise IOException, so stream treats them like an unreachable target.
    if (length !in 29..MAX_HANDSHAKE) throw IOException("Bad reply")
    val body = ByteArray(length)
    din.readFully(body)
    val reply = JSONObject(open(pairing.key, body, "pl1:res").toString(Charsets.UTF_8))
    if (reply.getString("re") != id) throw IOException("Reply doesn't match the request")
    return reply
}

fun LinkProtocol.streamDown(pairing: Pairing, offer: Offer, from: Long, sink: (ByteArray) -> Unit): Unit =
    stream(pairing, "stream-get", mapOf("transfer" to offer.id, "offset" to from)) { din, _, _ ->
        var offset = from
        // Derives the piece index from the resume offset: from = 1_200_000 gives idx 2, so the
        // first label opened ends in ":2".
        var idx = (offset / FRAME).toInt()
        val start = System.nanoTime(); var decryptNs = 0L; var writeNs = 0L
        while (offset < offer.size) {
            val plain: ByteArray
            try {
                val length = din.readInt()
                // A piece may be at most FRAME plus 64 bytes of sealing overhead.
                if (length !in 29..(FRAME + 64)) throw IOException("Bad frame")
                val body = ByteArray(length); din.readFully(body)
                val t0 = System.nanoTime()
                plain = open(pairing.key, body, "pl1:down:${offer.id}:$idx")
                decryptNs += System.nanoTime() - t0
            }
            catch (e: AEADBadTagException) {
                throw LinkError("A piece from the Mac arrived damaged.")
            }
            catch (e: IOException) {
                throw LinkUnreachable("Lost the connection to the Mac.")
            }
            // An empty piece would never advance the offset, and an oversized one would write past
            // the offer.
            if (plain.isEmpty() || offset + plain.size > offer.size)
                throw LinkError("The Mac sent more than it offered.")
            val w0 = System.nanoTime()
            sink(plain); offset += plain.size; idx += 1
            writeNs += System.nanoTime() - w0
        }
        StreamStats.record("stream down", offset - from, start,
            "writing the file" to writeNs, "decrypting" to decryptNs)
    }

fun LinkProtocol.streamUp(pairing: Pairing, file: OutgoingFile, transfer: String, progress: (Int) -> Unit): Unit =
    stream(pairing, "stream-put",
        mapOf("transfer" to transfer, "name" to file.name, "total" to file.size),
    ) { din, dout, id ->
        var idx = 0
        // Starts at -1 so the first percentage is always reported.
        var sent = -1
        val start = System.nanoTime(); var encryptNs = 0L; var sendNs = 0L
        forEachChunk(file) { offset, bytes, n ->
            val plain = if (n == bytes.size) bytes else bytes.copyOf(n)
            val e0 = System.nanoTime()
            val sealed = seal(pairing.key, plain, "pl1:up:$transfer:$idx")
            val e1 = System.nanoTime(); encryptNs += e1 - e0
            try { dout.writeInt(sealed.size); dout.write(sealed) }
            catch (e: IOException) { throw LinkUnreachable("Lost the connection to the Mac.") }
            sendNs += System.nanoTime() - e1
            idx += 1
            // For example, with size 1_500_000, offset 600_000 and n 600_000, this gives 1_200_000
            // * 100 / 1_500_000 = 80. Progress is reported only when the whole-number percent
            // changes.
            val percent = ((offset + n) * 100 / file.size).toInt()
            if (percent != sent) { sent = percent; progress(percent) }
        }
        // The flush pushes the buffered tail out before the one reply that answers the whole
        // upload is read.
        val reply = try { dout.flush(); readReply(pairing, din, id) }
            catch (e: AEADBadTagException) { throw LinkError("The Mac's answer was damaged.") }
            catch (e: IOException) { throw LinkUnreachable("Lost the connection to the Mac.") }
        if (!reply.getBoolean("ok")) throw LinkError(reply.optString("error", "The Mac refused."))
        StreamStats.record("stream up", file.size, start,
            "sending (network)" to sendNs, "encrypting" to encryptNs)
    }
