/*
 * Finds services of one DNS-SD type on the local network through Android's NsdManager, either once
 * (search) or continuously until stopped (browse). attach must run first: until it does, search
 * and browse return empty results and the preference calls do nothing. Both paths queue found
 * services and pass them one at a time to resolve, which blocks for up to 1.5 s and keeps only
 * site-local IPv4 hosts with ports 1024–65535. remember and remembered store a single host:port
 * pair in private shared preferences.
 */
package local.khang.punchlink

import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object MacFinder {
    private const val TYPE = "_punchlink._tcp."
    /**
     * Application context set by attach; while it is null, every public call returns empty or does
     * nothing.
     */
    private var app: Context? = null
    /**
     * Millis of the last search that passed the rate limit; starting at zero lets the first call
     * through.
     */
    private var lastSearch = 0L

    fun attach(context: Context) {
        app = context.applicationContext
    }

    private val prefs: SharedPreferences? get() =
        app?.getSharedPreferences("found", Context.MODE_PRIVATE)

    /** The address last saved with remember(), or null. */
    fun remembered(): Pair<String, Int>? = prefs?.getString("address", null)?.let {
        val parts = it.split(":")
        parts[0] to (parts.getOrNull(1)?.toIntOrNull() ?: return null)
    }

    fun remember(address: Pair<String, Int>?) {
        // A null address stores null, which removes the key; apply writes asynchronously.
        prefs?.edit()?.putString("address", address?.let { "${it.first}:${it.second}" })?.apply()
    }

    /** One-shot search for a Mac on the LAN; returns the first resolved address. */
    @Synchronized
    fun search(): List<Pair<String, Int>> {
        // @Synchronized makes concurrent callers wait, so a second caller usually hits the 20 s
        // limit and gets an empty list.
        val manager = app?.getSystemService(NsdManager::class.java) ?: return emptyList()
        val now = System.currentTimeMillis()
        // Rate-limit: at most one search per 20 s
        if (now - lastSearch < 20_000) return emptyList()
        // Set before discovery starts, so a failed attempt also counts toward the limit.
        lastSearch = now
        val found = LinkedBlockingQueue<NsdServiceInfo>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, code: Int) {}
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
            override fun onServiceLost(service: NsdServiceInfo) {}
            override fun onServiceFound(service: NsdServiceInfo) { found.add(service) }
        }
        val hits = mutableListOf<Pair<String, Int>>()
        try {
            manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            return hits
        }
        // The loop stops at the first resolved hit, so the list holds at most one entry, or stops
        // when polling times out. Resolving can still add up to 1.5 s past this deadline, so one
        // call can take about 4.5 s.
        val deadline = now + 3_000
        try {
            while (hits.isEmpty()) {
                // Remaining time is clamped at zero; at the deadline, poll returns only an item
                // that is already queued.
                val service = found.poll((deadline - System.currentTimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
                    ?: break
                resolve(manager, service)?.let { hits.add(it.host to it.port) }
            }
        } finally {
            // Runs even if resolve throws, and any error from stopping is ignored.
            runCatching { manager.stopServiceDiscovery(listener) }
        }
        return hits
    }

    /** Resolves one discovered service, waiting up to 1.5 s for the answer. */
    private fun resolve(manager: NsdManager, service: NsdServiceInfo): NearbyMac? {
        // The latch lets the caller block until either callback fires; result is written on the
        // callback thread.
        val gate = CountDownLatch(1)
        var result: NearbyMac? = null
        manager.resolveService(service, object : NsdManager.ResolveListener {
            override fun onResolveFailed(service: NsdServiceInfo, code: Int) { gate.countDown() }
            override fun onServiceResolved(resolved: NsdServiceInfo) {
                val address = resolved.host as? Inet4Address
                if (address != null && address.isSiteLocalAddress) {
                    val port = resolved.port
                    if (port in 1024..65535) {
                        // Optional TXT attribute "n" becomes the label, and a missing or blank
                        // value falls back to "Mac".
                        val label = resolved.attributes["n"]
                            ?.let { String(it, Charsets.UTF_8) }?.takeIf { it.isNotBlank() } ?: "Mac"
                        val id = resolved.attributes["id"]?.let { String(it, Charsets.UTF_8) }
                        result = NearbyMac(resolved.serviceName, label, address.hostAddress!!, port, id)
                    }
                }
                gate.countDown()
            }
        })
        // On timeout, result is returned as it stands, usually still null.
        gate.await(1_500, TimeUnit.MILLISECONDS)
        return result
    }

    /** Discovers Macs on the LAN and reports the live list until the returned lambda is called. */
    fun browse(onChange: (List<NearbyMac>) -> Unit): () -> Unit {
        val manager = app?.getSystemService(NsdManager::class.java) ?: return {}
        val main = Handler(Looper.getMainLooper())
        val macs = LinkedHashMap<String, NearbyMac>()         // service-name keyed; stable order
        val pending = LinkedBlockingQueue<NsdServiceInfo>()
        // Once set, updates that are already posted are dropped, so onChange is not called after
        // stopping.
        val closed = AtomicBoolean(false)

        fun emit() {
            // The list is copied under the lock and delivered on the main thread, so onChange
            // always runs there.
            val snapshot = synchronized(macs) { macs.values.toList() }
            main.post { if (!closed.get()) onChange(snapshot) }
        }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, code: Int) {}
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
            override fun onServiceLost(service: NsdServiceInfo) {
                synchronized(macs) { macs.remove(service.serviceName) }
                emit()
            }
            // Found services go to the worker rather than being resolved here, because resolve
            // blocks.
            override fun onServiceFound(service: NsdServiceInfo) { pending.add(service) }
        }

        // Resolving is serialized on one worker thread.
        val worker = Thread {
            try {
                while (true) {
                    val service = pending.take()
                    // Services that fail to resolve or are filtered out are skipped.
                    val mac = resolve(manager, service) ?: continue
                    // A service name resolved again replaces its entry but keeps its original
                    // position.
                    synchronized(macs) { macs[mac.service] = mac }
                    emit()
                }
            } catch (e: InterruptedException) {
                // stopped by the returned lambda
            }
        }.apply { isDaemon = true }

        try {
            manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            return {}
        }
        // The worker starts only after discovery has started, so a failed start leaves no thread
        // running.
        worker.start()
        // closed is set first, then discovery stops, then the interrupt wakes the worker from
        // take() or the latch wait and ends its loop.
        return {
            closed.set(true)
            runCatching { manager.stopServiceDiscovery(listener) }
            worker.interrupt()
        }
    }
}
