/*
 * A LinkError subtype that only passes its message to the base constructor.
 */
package local.khang.punchlink

class LinkUnreachable(message: String) : LinkError(message)
