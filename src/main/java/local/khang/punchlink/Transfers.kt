package local.khang.punchlink

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Transfer progress and results in the notification shade. Progress is posted in 5% steps, so
 * frequent updates don't rebuild the notification on every chunk.
 */
object Transfers {
    /**
     * Channel ids; post picks the channel's display name by matching PROGRESS exactly.
     */
    private const val PROGRESS = "transfer-progress"
    private const val RESULT = "transfer-result"

    /** One notification id for progress and result: each post replaces the last. */
    private const val ID = 2

    /** Last percentage bucket drawn, so a chunk that didn't move a bucket doesn't post. */
    private var shown = -1

    /** An intent that opens the system Downloads screen. */
    fun downloadsIntent(): Intent =
        Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Shows progress with a Cancel action; a negative `percent` shows an indeterminate bar. */
    fun progress(context: Context, title: String, percent: Int) {
        // Integer division into 5% buckets: 37 and 39 both give 7 and post once, 40 gives 8.
        val bucket = if (percent < 0) -1 else percent / 5
        // An indeterminate bar (bucket -1) is always reposted.
        if (bucket == shown && bucket >= 0) return // same 5% bucket: nothing new to show
        shown = bucket

        val cancel =
            Notification.Action.Builder(
                    null,
                    "Cancel",
                    PendingIntent.getBroadcast(
                        context,
                        4,
                        Intent(context, CancelReceiver::class.java),
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                .build()

        val builder =
            builder(context, PROGRESS)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(cancel)
                // A negative percent shows an indeterminate bar.
                .setProgress(100, percent.coerceAtLeast(0), percent < 0)
        // Low importance, so progress updates make no sound.
        post(context, PROGRESS, NotificationManager.IMPORTANCE_LOW, builder)
    }

    /**
     * Replaces the progress with the result, tappable to Downloads or `MainActivity`, and also
     * shows it as a toast.
     */
    fun result(context: Context, title: String, detail: String, openDownloads: Boolean = false) {
        // Reset so the next transfer's first progress posts even if it lands in the last bucket
        // drawn.
        shown = -1
        val intent = if (openDownloads) downloadsIntent() else Intent(context, MainActivity::class.java)
        // Clear the live progress before posting the result.
        context.getSystemService(NotificationManager::class.java).cancel(ID)
        val builder =
            builder(context, RESULT)
                .setContentTitle(title)
                .setContentText(detail)
                .setStyle(Notification.BigTextStyle().bigText(detail))
                .setAutoCancel(true)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        if (openDownloads) 3 else 2,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                )
        post(context, RESULT, NotificationManager.IMPORTANCE_DEFAULT, builder)
        Toast.makeText(context, "$title. $detail", Toast.LENGTH_LONG).show()
    }

    private fun builder(context: Context, channel: String): Notification.Builder =
        Notification.Builder(context, channel).setSmallIcon(R.drawable.ic_stat_link)

    private fun post(
        context: Context,
        channel: String,
        importance: Int,
        builder: Notification.Builder,
    ) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val name =
            if (channel == PROGRESS) "File transfer progress" else "File transfer results"
        // Creating a channel that already exists changes only its name, so importance here takes
        // effect on first creation only.
        nm.createNotificationChannel(NotificationChannel(channel, name, importance))
        nm.notify(ID, builder.build())
    }
}
