package local.khang.punchlink

// Sample clipboard entries for the demo.
val fakeClips = listOf(
    "https://developer.android.com/compose",
    "Meeting moved to 3 PM, room B",
)
