/*
 * Declares five Screen values, one constant per app screen.
 */
package local.khang.punchlink

enum class Screen { Home, Pair, Island, Settings, Check }
