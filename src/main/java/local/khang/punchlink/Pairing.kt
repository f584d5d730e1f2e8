/*
 * Parses, checks and stores the pairing link in private shared preferences under "link". Because
 * load re-parses the stored string, the same validation runs on every load. Saving null writes a
 * null link, which removes the entry. Saving also clears MacFinder's remembered value and
 * LinkProtocol's route first. pairingId derives a short hex id from the key.
 */
package local.khang.punchlink

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest

// Pairing details parsed from a punchlink://pair link.
data class Pairing(val hosts: List<String>, val port: Int, val key: ByteArray, val link: String, val relay: String? = null) {
    companion object {
        private fun isPrivate(host: String): Boolean {
            // A non-numeric part exits isPrivate with false through the non-local return inside
            // map, so hostnames never count as private.
            val ip = host.split(".").map { it.toIntOrNull() ?: return false }
            if (ip.size != 4 || ip.any { it !in 0..255 }) return false
            val (a, b) = ip
            return a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31) || (a == 100 && b in 64..127)
        }

        private fun isRelay(value: String): Boolean {
            val uri = Uri.parse(value)
            return uri.scheme == "https" &&
                !uri.host.isNullOrEmpty() &&
                uri.encodedUserInfo == null &&
                uri.query == null &&
                uri.fragment == null
        }

        /**
         * Any exception here, including the !! on a missing p or k, a bad number, bad Base64 or a
         * failed require, turns into null.
         */
        fun parse(link: String): Pairing? = runCatching {
            val uri = Uri.parse(link.trim())
            require(uri.scheme == "punchlink" && uri.host == "pair")
            // Non-private hosts are dropped silently; an empty list then needs a relay below.
            val hosts = uri.getQueryParameter("h").orEmpty().split(",").filter { isPrivate(it) }
            val port = uri.getQueryParameter("p")!!.toInt()
            val key = Base64.decode(uri.getQueryParameter("k")!!, Base64.URL_SAFE)
            // The relay is kept only when it is a plain https address; with one, no host is needed.
            val relay = uri.getQueryParameter("r")?.takeIf { isRelay(it) }
            require((hosts.isNotEmpty() || relay != null) && port in 1024..65535 && key.size == 32)
            Pairing(hosts, port, key, link.trim(), relay)
        }.getOrNull()

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

        fun load(context: Context): Pairing? {
            MacFinder.attach(context)
            prefs(context).getString("link", null)?.let { return parse(it) }
            return null
        }

        fun save(context: Context, pairing: Pairing?) {
            MacFinder.attach(context)
            MacFinder.remember(null)
            LinkProtocol.forgetRoute()
            prefs(context).edit().putString("link", pairing?.link).apply()
        }
    }
}

// Short id derived from a hash of the pairing key.
fun pairingId(key: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update("punchlink-id".toByteArray())
    // The "punchlink-id" prefix is hashed before the key, and the first four digest bytes become
    // eight lowercase hex characters.
    return digest.digest(key).take(4).joinToString("") { "%02x".format(it) }
}
