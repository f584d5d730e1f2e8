package local.khang.punchlink

/**
 * The notification opens DownloadActivity for this action.
 */
const val ACTION_GET = "local.khang.punchlink.GET"

/**
 * The clipboard notification uses this action, which also adds the Copy button.
 */
const val ACTION_GET_TEXT = "local.khang.punchlink.GET_TEXT"
