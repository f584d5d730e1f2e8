package local.khang.punchlink

/** What one computer had to say for itself. */
data class HostResult(
    val host: String,
    val port: Int,
    val tcp: Tcp,
    val answered: Boolean,
    /** The computer answered but refused our key. */
    val wrongKey: Boolean,
)
