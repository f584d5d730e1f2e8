package local.khang.punchlink

import android.content.Context
import android.content.SharedPreferences

/** Persisted Dynamic Island settings and the measured hole position. */
object IslandPrefs {
    /**
     * Every island setting lives in this one private file. apply() writes in the background.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("island", Context.MODE_PRIVATE)

    /** Hide the island until something actually arrives, instead of always
     *  showing the idle peek. */
    fun hideUntilNew(context: Context): Boolean =
        prefs(context).getBoolean("hideUntilNew", false)

    fun setHideUntilNew(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("hideUntilNew", value).apply()

    /** Let the island float over other apps. Off by default. */
    fun overlay(context: Context): Boolean =
        prefs(context).getBoolean("overlay", false)

    fun setOverlay(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("overlay", value).apply()

    /** Post a notification when something new arrives. Off by default. */
    fun notifyNew(context: Context): Boolean =
        prefs(context).getBoolean("notifyNew", false)

    fun setNotifyNew(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("notifyNew", value).apply()

    /** How far past the hole's own footprint a touch still counts as the hole,
     *  in dp. */
    fun tapArea(context: Context): Float =
        prefs(context).getFloat("tapArea", 24f)

    fun setTapArea(context: Context, value: Float) =
        prefs(context).edit().putFloat("tapArea", value).apply()

    /** Whether to draw the island's window below the status-bar band. Default
     *  is **on**. */
    fun belowBar(context: Context): Boolean =
        prefs(context).getBoolean("belowBar", true)

    fun setBelowBar(context: Context, value: Boolean) =
        prefs(context).edit().putBoolean("belowBar", value).apply()

    /** The user's own nudge from the spot we computed. Zeroes until they correct
     *  it. */
    fun calibration(context: Context): Calibration = prefs(context).run {
        // The keys must match those written by setCalibration. All zeroes means no correction.
        Calibration(getFloat("calX", 0f), getFloat("calY", 0f), getFloat("calSize", 0f))
    }

    fun setCalibration(context: Context, value: Calibration) =
        prefs(context).edit()
            .putFloat("calX", value.x).putFloat("calY", value.y)
            .putFloat("calSize", value.size).apply()

    /** The hole's measured facts, with defaults until they are stored. */
    fun spot(context: Context): HoleSpot = prefs(context).run {
        // The defaults 0, 24, 22 and 32 stand until setSpot runs. offsetX is stored as "holeX" and
        // centerY as "holeY".
        HoleSpot(getFloat("holeX", 0f), getFloat("holeY", 24f),
            getFloat("holeSize", 22f), getFloat("statusBar", 32f))
    }

    fun setSpot(context: Context, value: HoleSpot) =
        prefs(context).edit()
            .putFloat("holeX", value.offsetX).putFloat("holeY", value.centerY)
            .putFloat("holeSize", value.size).putFloat("statusBar", value.statusBar)
            .apply()
}
