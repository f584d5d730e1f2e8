package local.khang.punchlink

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * The resolver can return null instead of a stream; that becomes a LinkError naming the file.
 */
private fun outgoingSource(context: Context, uri: Uri, name: String): InputStream =
    context.contentResolver.openInputStream(uri)
        ?: throw LinkError("Couldn't open $name.")

/**
 * The name and size of whatever a content `uri` points at. The name falls back to the last path
 * segment, then to "file"; the size is null when the provider doesn't report one.
 */
fun describe(context: Context, uri: Uri): Pair<String, Long?> {
    var name = uri.lastPathSegment ?: "file"
    var size: Long? = null
    context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    .takeIf { it >= 0 }
                    ?.let { name = cursor.getString(it) ?: name }
                cursor.getColumnIndex(OpenableColumns.SIZE)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { size = cursor.getLong(it) }
            }
        }
    return name to size
}

/**
 * Shared files can come from providers that don't report a size. The length is needed up front,
 * so such files are copied to cache first.
 */
fun outgoing(context: Context, uri: Uri): OutgoingFile {
    val (name, size) = describe(context, uri)
    // A negative reported size counts as unknown, like a missing one.
    if (size != null && size >= 0) {
        return OutgoingFile(name = name, size = size, open = { outgoingSource(context, uri, name) })
    }

    val temp = File.createTempFile("share", null, context.cacheDir)
    // The whole stream is copied before returning, so size is the exact byte count open()
    // will yield.
    try {
        outgoingSource(context, uri, name).use { input -> FileOutputStream(temp).use { input.copyTo(it) } }
    } catch (error: Throwable) {
        // No stream or a failed copy: the temp file goes too.
        temp.delete()
        throw error
    }
    return OutgoingFile(
        name = name,
        size = temp.length(),
        open = { FileInputStream(temp) },
        cleanUp = { temp.delete() },
    )
}
