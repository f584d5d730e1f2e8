package local.khang.punchlink

/** A Mac found nearby, reachable at host:port. */
data class NearbyMac(
    val service: String,
    val name: String,
    val host: String,
    val port: Int,
    val id: String?,
)
