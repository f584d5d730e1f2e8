package local.khang.punchlink

import android.content.Context
import kotlin.math.max

/**
 * One resolved overlay state: the island's position and the sizes derived
 * from it. Context is only used to load the prefs.
 */
data class OverlayLayout(
    /** The hole's horizontal shift from center (calibration). */
    val holeX: Float = 0f,
    /** The hole's vertical center. */
    val centerY: Float = 24f,
    /** Hole size, calibrated. */
    val hole: Float = 22f,
    /** Calibrated status-bar height. */
    val statusBar: Float = 32f,
    /** Tap area height; 0 while the accessibility service runs. */
    val tapArea: Float = 24f,
    /** The island sits below the system bar. */
    val belowBar: Boolean = false,
) {
    /** Resting pill height: the hole plus 8. */
    val pillHeight: Float get() = hole + 8f

    /** The window's top edge: just below the bar when [belowBar], otherwise
     *  the pill centered on the hole, never above 0. */
    val top: Float
        get() = when {
            belowBar -> statusBar + 8f
            else -> max(centerY - pillHeight / 2f, 0f)
        }

    /** Closed width: hole + 52, at least 120 below the bar. */
    val closedWidth: Float get() = if (belowBar) max(hole + 52f, 120f) else hole + 52f

    /**
     * Spans from [top] to the end of the tap area, and is never less than the pill. With the
     * defaults, the pill is 30, top is max(24 - 15, 0) = 9, and the height is max(32 + 24 - 9, 30)
     * = 47.
     */
    val closedHeight: Float
        get() = if (belowBar) 44f
        else max(statusBar + tapArea - top, pillHeight)

    /** Space between the pill and the end of the tap area; 0 below the bar. */
    val openInset: Float
        get() = if (belowBar) 0f else max(statusBar + tapArea - top - pillHeight, 0f)

    /** The island's horizontal offset for the given screen width: [holeX],
     *  clamped so the island stays on screen. */
    fun islandX(expanded: Boolean, screenWidth: Float): Float {
        val width = if (expanded) 264f else closedWidth
        // Half the spare width, minus a margin of 4, and 0 when the island fills the screen. For
        // example, a width of 400 with the closed width of 74 gives (400 - 74) / 2 - 4 = 159.
        val slide = max((screenWidth - width) / 2f - 4f, 0f)
        return holeX.coerceIn(-slide, slide)
    }

    companion object {
        /** The saved layout: the measured spot plus calibration. While the
         *  accessibility service runs, the tap area is 0 and the island is
         *  never below the bar. */
        fun from(context: Context): OverlayLayout {
            val spot = IslandPrefs.spot(context)
            val cal = IslandPrefs.calibration(context)
            val accessibility = IslandAccessibilityService.instance != null
            return OverlayLayout(
                holeX = spot.offsetX + cal.x,
                centerY = spot.centerY + cal.y,
                hole = (spot.size + cal.size).coerceIn(10f, 52f),
                statusBar = spot.statusBar,
                tapArea = if (accessibility) 0f else IslandPrefs.tapArea(context),
                belowBar = !accessibility && IslandPrefs.belowBar(context),
            )
        }
    }
}
