package local.khang.punchlink

/** A summary of the last recorded transfer's speed, kept process-wide. */
object StreamStats {
    @Volatile var summary: String = ""

    /**
     * Overall speed plus how much of the elapsed wall-clock time each of `parts` took, as a
     * percentage.
     */
    fun record(what: String, bytes: Long, startNs: Long, vararg parts: Pair<String, Long>) {
        // At least 1 ns, so a start time equal to now can't divide by zero.
        val elapsed = (System.nanoTime() - startNs).coerceAtLeast(1)
        // Decimal megabytes: 50,000,000 bytes over 2e9 ns gives 25.0 MB/s.
        val mbps = bytes / 1_000_000.0 / (elapsed / 1e9)
        summary = "%s %d MB, %.1f MB/s: %s".format(
            what,
            bytes / 1_000_000,
            mbps,
            parts.joinToString(", ") { (name, ns) -> "$name ${ns * 100 / elapsed}%" },
        )
    }
}
