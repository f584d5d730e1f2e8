/*
 * Runs the phone side of pairing with a nearby Mac over a series of short TCP calls. It makes a
 * fresh P-256 key pair and first sends only a SHA-256 hash of its public key. It then receives the
 * Mac's key and a session id, and only after that reveals its own key. Both sides derive a shared
 * secret by ECDH and HKDF. A six-digit code built from both keys goes to the caller, and polling
 * then runs until the Mac accepts or declines. On acceptance the sealed key is opened and turned
 * into a Pairing link.
 */
package local.khang.punchlink

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object PairHandshake {
    class Failure(message: String) : Exception(message)

    private val MAGIC = "PLPAIR1\n".toByteArray()
    // DER SubjectPublicKeyInfo prefix for an uncompressed P-256 point (algorithm identifiers + BIT STRING header).
    private val SPKI = byteArrayOf(
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x02, 0x01, 0x06,
        0x08, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
    )

    /**
     * Blocks the calling thread for up to about 70 seconds of polling plus network time. Refusals
     * surface as Failure, while transport and format errors come out of call and the JSON getters
     * as exceptions.
     */
    fun request(mac: NearbyMac, onCode: (String) -> Unit): Pairing {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        val pair = gen.generateKeyPair()
        val phonePubRaw = pair.public.encoded.takeLast(65).toByteArray()

        val hello = call(mac, JSONObject().put("t", "hello").put("c", sha256Hex(phonePubRaw)))
        if (hello.optBoolean("busy")) throw Failure("That Mac is busy with another request. Try again in a minute.")
        val session = hello.getString("s")
        val macPubRaw = Base64.getDecoder().decode(hello.getString("b"))
        if (macPubRaw.size != 65) throw Failure("Unexpected answer from that Mac.")

        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(pair.private)
        /**
         * Prefixing SPKI to the raw 65-byte point gives a complete X.509 encoding that KeyFactory
         * accepts.
         */
        val macPub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(SPKI + macPubRaw))
        ka.doPhase(macPub, true)
        val prk = hkdf(ka.generateSecret())

        call(mac, JSONObject().put("t", "reveal").put("s", session)
            .put("a", Base64.getEncoder().encodeToString(phonePubRaw)))
        onCode(code(phonePubRaw, macPubRaw))

        val deadline = System.currentTimeMillis() + 70_000
        while (System.currentTimeMillis() < deadline) {
            val reply = call(mac, JSONObject().put("t", "poll").put("s", session))
            // Any status other than "no" or "yes" falls through to the sleep and the next poll.
            when (reply.getString("st")) {
                "no" -> throw Failure("Declined on the Mac, or it timed out.")
                "yes" -> {
                    val blob = Base64.getDecoder().decode(reply.getString("k"))
                    // The raw key is put back into a punchlink link so Pairing.parse applies the
                    // same host, port and 32-byte key checks as a scanned link.
                    val key = LinkProtocol.open(prk, blob, "plpair:key")
                    val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(key)
                    return Pairing.parse("punchlink://pair?h=${mac.host}&p=${mac.port}&k=$encoded")
                        ?: throw Failure("Unexpected answer from that Mac.")
                }
            }
            Thread.sleep(1_000)
        }
        throw Failure("The Mac didn't answer in time.")
    }

    // Six-digit short authentication string from both public keys, shown as "123 456".
    fun code(phonePublic: ByteArray, macPublic: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("punchlink-sas".toByteArray() + phonePublic + macPublic)
        // Folding into a Long keeps the 32-bit value unsigned; for example bytes 00 01 00 00 give
        // 65536, padded to "065536" and shown as "065 536".
        val value = digest.take(4).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
        val digits = "%06d".format(value % 1_000_000)
        return digits.take(3) + " " + digits.drop(3)
    }

    private fun call(mac: NearbyMac, json: JSONObject): JSONObject {
        Socket().use { s ->
            s.connect(InetSocketAddress(mac.host, mac.port), 1_500)
            s.soTimeout = 5_000
            val payload = MAGIC + json.toString().toByteArray()
            DataOutputStream(s.getOutputStream()).apply { writeInt(payload.size); write(payload); flush() }
            val input = DataInputStream(s.getInputStream())
            val length = input.readInt()
            // Length limits are checked before the buffer is allocated, so a bad prefix cannot
            // request a huge array.
            if (length !in 2..4096) throw IOException("Bad reply")
            val body = ByteArray(length)
            input.readFully(body)
            return JSONObject(String(body))
        }
    }

    private fun sha256Hex(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)
        .joinToString("") { "%02x".format(it) }

    private fun hkdfHmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    // HKDF-SHA256 (RFC 5869): extract with a zero salt, then a single expand block.
    private fun hkdf(secret: ByteArray): ByteArray {
        val prk = hkdfHmac(ByteArray(32), secret)
        return hkdfHmac(prk, "punchlink-pair".toByteArray() + byteArrayOf(1))
    }
}
