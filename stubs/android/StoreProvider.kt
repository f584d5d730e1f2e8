/*
 * Stand-in for Android host providers that Robolectric lacks and PunchLink writes through: the
 * MediaStore Downloads provider ("media"), a document-tree provider for "Choose a folder…", and an
 * app that shares files. It keeps each item's bytes in a file named after the uri's last segment,
 * so a test reads them back through the content resolver. Registered by the tests.
 */
package local.khang.punchlink

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

class StoreProvider : ContentProvider() {
    private val dir by lazy { File(context!!.cacheDir, "store-" + hashCode()).apply { mkdirs() } }

    fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

    override fun onCreate() = true

    override fun getType(uri: Uri): String = "application/octet-stream"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            if (file(uri).exists()) addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length()))
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        return Uri.withAppendedPath(uri, name).also { file(it).createNewFile() }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (file(uri).delete()) 1 else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /** The document calls that DocumentsContract makes: create and delete. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val parent = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        return when (method) {
            "android:createDocument" -> {
                val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
                val uri = DocumentsContract.buildDocumentUriUsingTree(parent, name)
                file(uri).createNewFile()
                Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uri) }
            }
            "android:deleteDocument" -> Bundle().also { delete(parent, null, null) }
            else -> null
        }
    }
}
