package local.khang.punchlink

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/** What another app handed us: some files, some text, or both. */
data class Shared(val files: List<Uri>, val text: String?) {
    companion object {
        /**
         * Everything another app shared in `intent`, or null if nothing usable was shared:
         *   - one stream, sent with SEND
         *   - several streams, sent with SEND_MULTIPLE
         *   - text such as a link, when no stream came along
         */
        fun from(context: Context, intent: Intent): Shared? {
            // Any action other than SEND or SEND_MULTIPLE is not a share and yields null.
            val uris =
                when (intent.action) {
                    Intent.ACTION_SEND ->
                        listOfNotNull(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // From TIRAMISU on, the typed getter is used; older releases only
                                // have the untyped, deprecated one.
                                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                            } else {
                                @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
                            }
                        )
                    Intent.ACTION_SEND_MULTIPLE ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                        } else {
                            // A missing EXTRA_STREAM gives an empty list, not null.
                            @Suppress("DEPRECATION") intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                        }.orEmpty()
                    else -> return null
                }

            // Only content provider files, and none from our own authorities: a forged
            // EXTRA_STREAM could otherwise point into our private files.
            val files =
                uris.filter { uri ->
                    uri.scheme == ContentResolver.SCHEME_CONTENT &&
                        uri.authority?.startsWith(context.packageName) != true
                }

            // Shared links come as EXTRA_TEXT. The text is ignored when streams were supplied,
            // since it then only describes them.
            val text =
                if (uris.isEmpty()) {
                    // This checks uris, not files: if every stream was filtered out, the text is
                    // still dropped and from returns null.
                    intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                } else {
                    null
                }
            // Empty text counts as nothing shared.
            return if (files.isNotEmpty() || !text.isNullOrEmpty()) Shared(files, text) else null
        }
    }
}
