/*
 * A fake media provider registered under the MediaStore authority: query answers from a shared
 * static row list, and call answers any method with an immutable PendingIntent that the trash
 * request uses as its confirmation sender.
 */
package app.boost

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore

/** The device's media library in tests: rows of the image and video collections, all in "external/file". */
class MediaLibrary : ContentProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        // A query on the files collection sees every row, while any other URI sees only rows
        // tagged with that URI; any selection is matched as the data path equal to the first
        // selection argument.
        rows.filter { uri == FILES || it["uri"] == uri }
            .filter { selection == null || it[MediaStore.MediaColumns.DATA] == args!![0] }
            .forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
        return cursor
    }

    /** The trash request: answers an intent sender for the system's confirmation. */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        putParcelable("result", PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE))
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val FILES: Uri = MediaStore.Files.getContentUri("external")
        /**
         * Shared by all provider instances and all tests; BoostChannelTest clears it in setUp.
         */
        val rows = ArrayList<Map<String, Any?>>()
    }
}
