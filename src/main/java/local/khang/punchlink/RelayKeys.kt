package local.khang.punchlink

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object RelayKeys {
    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    // Relay room name: HKDF-SHA256 of the pairing key with a fixed salt and the "room" label, as hex.
    fun room(key: ByteArray): String =
        hmac(hmac("punchlink-relay-v1".toByteArray(), key), "room".toByteArray() + byteArrayOf(1))
            .joinToString("") { "%02x".format(it) }

    /**
     * Key bytes 0 to 31 must give the Mac's room name; otherwise check throws
     * IllegalStateException.
     */
    fun selfCheck() {
        val sampleKey = ByteArray(32) { it.toByte() }
        check(room(sampleKey) == "4e0acd47c3635bffef2a7bdbcd855b684c5b4b7b5d7e04f7561805726f732aad") {
            "HKDF differs from the Mac's"
        }
    }
}
