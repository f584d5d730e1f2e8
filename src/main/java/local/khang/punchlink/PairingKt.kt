@file:JvmName("PairingKt")

package local.khang.punchlink

import java.security.MessageDigest

// Short id derived from a hash of the pairing key.
fun pairingId(key: ByteArray): String {
    val mac = MessageDigest.getInstance("SHA-256")
    mac.update("punchlink-id".toByteArray())
    // Four digest bytes give eight hex characters.
    return mac.digest(key).take(4).joinToString("") { "%02x".format(it) }
}
