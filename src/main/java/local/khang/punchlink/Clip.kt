/*
 * Pairs a piece of text with a string naming where it came from.
 */
package local.khang.punchlink

data class Clip(val text: String, val source: String)
