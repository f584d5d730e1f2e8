package local.khang.punchlink

/** Measured facts about this phone's camera hole. */
data class HoleSpot(val offsetX: Float, val centerY: Float, val size: Float, val statusBar: Float)
