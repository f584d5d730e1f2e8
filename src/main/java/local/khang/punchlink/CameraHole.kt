/*
 * Measures the top display cutout so the UI can place itself around it. cameraHole takes the top
 * cutout's bounding box and, on API 31+, narrows it to the real cutout outline inside that box.
 * The chosen rectangle is converted to dp relative to the screen centre. A text report of the
 * device, the box and the outline is always returned with it.
 */
package local.khang.punchlink

import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sizes are in dp, and offsetX is negative when the hole sits left of centre.
 */
data class CameraHole(
    val offsetX: Dp,   // hole from screen centre
    val centerY: Dp,   // hole centre from the top
    val size: Dp,
    val report: String,
)

@Composable
fun cameraHole(): CameraHole {
    val view = LocalView.current
    val density = LocalDensity.current
    val insets = view.rootWindowInsets
    // Top cutout only, ignored when empty.
    val top = insets?.displayCutout?.boundingRectTop?.takeIf { !it.isEmpty }
    // Exact outline clipped to the top box (API 31+), not just the bounding box.
    val outline = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && top != null) {
        insets?.displayCutout?.cutoutPath?.let { cutout ->
            val island = Path().apply { addRect(RectF(top), Path.Direction.CW) }
            // op returns false if the intersection fails, and an empty result also gives null, so
            // the bounding box is used instead.
            if (island.op(cutout, Path.Op.INTERSECT)) {
                val r = RectF()
                island.computeBounds(r, true)
                r.takeIf { !it.isEmpty }
            } else {
                null
            }
        }
    } else {
        null
    }

    /**
     * This is zero before the view is laid out, and that case falls back to the defaults below.
     */
    val screenWidth = view.rootView.width

    val report = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}\n" +
        "screen width $screenWidth px · density ${density.density}\n" +
        "box " + (top?.toShortString() ?: "none") + "\n" +
        "outline " + (outline?.let { Rect().also { r -> it.round(r) }.toShortString() } ?: "none")

    /**
     * Prefers the precise outline and otherwise uses the bounding box.
     */
    val hole = outline ?: top?.let { RectF(it) }
    if (hole == null || screenWidth == 0) {
        return CameraHole(
            offsetX = 0.dp,
            centerY = 24.dp,
            size = 22.dp,
            report = report,
        )
    }

    /**
     * For example, a hole centred at 540 px on a 1080 px screen gives offset 0. At density 2.75, a
     * 66×60 px hole gives a size of 60/2.75 ≈ 21.8 dp, which is kept within 14–40 dp.
     */
    return CameraHole(
        offsetX = with(density) { (hole.centerX() - screenWidth / 2f).toDp() },
        centerY = with(density) { hole.centerY().toDp() },
        size = with(density) { hole.width().coerceAtMost(hole.height()).toDp() }
            .coerceIn(14.dp, 40.dp),
        report = report,
    )
}
