package local.khang.punchlink

/** Anything the user should be told about in plain words. */
open class LinkError(message: String) : Exception(message)
