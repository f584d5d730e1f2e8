package local.khang.punchlink

import java.io.InputStream

/** A file to send, plus a callback that releases its resources. */
class OutgoingFile(
    val name: String,
    val size: Long,
    val open: () -> InputStream,
    val cleanUp: () -> Unit = {},
)
