package local.khang.punchlink

import android.content.Context

/** Drops what routing learnt, so the next call follows the current settings. */
object MacLink {
    fun restart(context: Context, remap: Boolean) {
        LinkProtocol.forgetRoute()
        if (remap) {
            MacFinder.attach(context)
            MacFinder.remember(null)
        }
    }
}
