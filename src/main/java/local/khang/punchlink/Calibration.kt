/*
 * Holds an x and y position and a size, all zero by default.
 */
package local.khang.punchlink

data class Calibration(
    val x: Float = 0f,
    val y: Float = 0f,
    val size: Float = 0f,
)
