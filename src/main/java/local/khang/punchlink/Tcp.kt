package local.khang.punchlink

/** The outcome of a TCP connection attempt. */
enum class Tcp {
    /** Connected. */
    OPEN,

    /** Refused outright. */
    REFUSED,

    /** Nothing answered in time. */
    TIMEOUT,
}
