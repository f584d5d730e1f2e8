package local.khang.punchlink

import androidx.compose.ui.unit.Dp

/**
 * Position and size are in Dp; report keeps the raw measurements as text.
 */
data class CameraHole(
    val offsetX: Dp,   // hole from screen centre
    val centerY: Dp,   // hole centre from the top
    val size: Dp,
    val report: String,
)
