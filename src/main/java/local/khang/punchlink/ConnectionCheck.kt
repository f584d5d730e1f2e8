/*
 * Works out why the phone can't reach the paired Mac directly and turns the findings into plain
 * text. runCheck tries a TCP connect to each candidate host, runs a link probe only where the port
 * opened, browses Bonjour for three seconds and then probes the relay if one is configured,
 * collecting everything in a CheckResult. verdict picks one explanation from that result, and
 * report lists each host through describe before ending with the verdict. runCheck blocks its
 * calling thread for at least three seconds.
 */
package local.khang.punchlink

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/** Largest file the relay will move. */
const val RELAY_FILE_LIMIT: Long = 25 * 1024 * 1024

private fun subnet(ip: String) = ip.substringBeforeLast('.')

/** Maps a result to the line a non-technical person should act on. */
fun verdict(r: CheckResult): String {
    if (r.hosts.any { it.answered }) return "Direct connection works."
    // Cases are tried in order and the first match wins, so a wrong-key host hides a refused one
    // and a refused one hides a Bonjour sighting.
    val why = when {
        r.hosts.isEmpty() -> "No direct address to test: this pairing only uses the relay."
        r.hosts.any { it.wrongKey } -> "The Mac answered but doesn't accept this pairing: scan the QR code again."
        r.hosts.any { it.tcp == Tcp.REFUSED } ->
            "The Mac is reachable but refuses the connection. Phone link is off or the Mac's firewall blocks it."
        r.mdnsFound ->
            "The Mac is visible over Bonjour but nothing gets through to it: " +
                "a firewall on the Mac or router is blocking the connection."
        r.phoneIp != null && r.hosts.any { subnet(it.host) == subnet(r.phoneIp) } ->
            "Same network, no reply: the router blocks devices from talking to each other " +
                "(client isolation, guest Wi-Fi)."
        else -> "The phone and the Mac look to be on different networks (or the phone's Wi-Fi is off). " +
            "Join the same Wi-Fi, or use Tailscale."
    }
    // A null relay means none is configured, so nothing is appended.
    val relayNote = when (r.relay) {
        true -> " Clips and small files will go through the cloud relay."
        false -> " The relay isn't reachable either."
        null -> ""
    }
    return why + relayNote
}

fun describe(h: HostResult): String = when {
    h.answered -> "Mac answered"
    h.wrongKey -> "answered with another key"
    h.tcp == Tcp.OPEN -> "port open, no answer"
    h.tcp == Tcp.REFUSED -> "refused"
    else -> "no reply (timeout)"
}

/** Plain-text summary of a check result. */
fun report(r: CheckResult): String = buildString {
    appendLine("PunchLink connection check")
    appendLine("Phone IP: ${r.phoneIp ?: "unknown"}")
    for (h in r.hosts) appendLine("${h.host}:${h.port}: ${describe(h)}")
    appendLine("Bonjour: ${if (r.mdnsFound) "found" else "not found"}")
    appendLine("Relay: ${when (r.relay) { true -> "reachable"; false -> "not reachable"; null -> "not configured" }}")
    append("Verdict: ${verdict(r)}")
}

private fun phoneIp(context: Context): String? {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // Returns null when there is no active network or it has no link properties.
    val link = cm.getLinkProperties(cm.activeNetwork ?: return null) ?: return null
    return link.linkAddresses?.map { it.address }?.filterIsInstance<Inet4Address>()
        ?.firstOrNull()?.hostAddress
}

fun runCheck(context: Context, pairing: Pairing): CheckResult {
    val ip = phoneIp(context)
    // Adds the remembered address; distinct drops duplicate host-port pairs so each is probed
    // once.
    val targets = (pairing.hosts.map { it to pairing.port } + listOfNotNull(MacFinder.remembered()))
        .distinct()
    val hosts = targets.map { (host, port) ->
        val tcp = try {
            // ConnectException is caught before IOException because it is a subclass; any other IO
            // failure, including the 1500 ms timeout, counts as TIMEOUT.
            Socket().use { it.connect(InetSocketAddress(host, port), 1500) }
            Tcp.OPEN
        } catch (e: ConnectException) {
            Tcp.REFUSED
        } catch (e: IOException) {
            Tcp.TIMEOUT
        }
        // A completed handshake, or any link error other than unreachable, means the Mac answered.
        val probe = if (tcp == Tcp.OPEN) LinkProtocol.probe(pairing, host to port) else null
        val err = probe?.exceptionOrNull()
        val answered = probe != null && (probe.isSuccess || (err is LinkError && err !is LinkUnreachable))
        // Matched on the message LinkProtocol gives when the Mac closes without answering.
        val wrongKey = err?.message == LinkProtocol.WRONG_KEY
        HostResult(host, port, tcp, answered, wrongKey)
    }
    val mdnsFound = AtomicBoolean(false)
    val stop = MacFinder.browse { if (it.isNotEmpty()) mdnsFound.set(true) }
    try {
        // The finally block stops browsing even if the sleep is interrupted.
        Thread.sleep(3_000)
    } finally {
        stop()
    }
    // A probe with no direct address tests the relay path; the result stays null when the pairing
    // has no relay.
    val relay = pairing.relay?.let { LinkProtocol.probe(pairing, null).isSuccess }
    return CheckResult(ip, hosts, mdnsFound.get(), relay)
}
