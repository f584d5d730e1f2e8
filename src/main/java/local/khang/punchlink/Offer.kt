package local.khang.punchlink

/** An offered item with its id, name and size. */
data class Offer(
    val id: String,
    val name: String,
    val size: Long,
)
