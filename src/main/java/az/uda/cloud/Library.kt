/*
 * Lists the phone's photos and videos from MediaStore and opens their bytes for reading. The
 * private query reads one collection, skips pending and empty rows, and builds a MediaItem with a
 * content URI for each remaining row. The everything method joins images and then videos, and
 * scan, folders and onPhone each run both queries again on every call. The open method turns an
 * item's URI back into a stream and reports failures as SourceException or SecurityException.
 */
package az.uda.cloud

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * Read-only view of the photos and videos in MediaStore. Files are opened
 * through [android.provider.MediaStore.setRequireOriginal] on API 29+, so the
 * original bytes are read.
 */
class Library(private val context: Context) {

    private val resolver = context.contentResolver

    /** Images followed by videos. */
    private fun everything(): List<MediaItem> =
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/unknown") +
                query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/unknown")

    /** The items the selection includes. */
    fun scan(selection: Selection): List<MediaItem> =
        everything().filter(selection::includes)

    /** The library grouped into folders. */
    fun folders(): List<Folder> = Folder.of(everything())

    /** Every item on the phone. */
    fun onPhone(): List<MediaItem> = everything()

    private fun query(collection: Uri, fallbackMime: String): List<MediaItem> {
        // The cursor reads below use positions in this array (0 is the id, 2 is the size, 5 is the
        // date taken), so reordering it changes which value goes into each field.
        val columns = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        )

        // Skip files that are still being written.
        val selection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            "${MediaStore.MediaColumns.IS_PENDING} = 0" else null

        // A null cursor raises IOException instead of giving an empty list, so a caller can tell a
        // failed query from an empty library.
        return resolver.query(collection, columns, selection, null, null)
            ?.use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val size = cursor.getLong(2)
                        // Rows whose size is zero or negative are left out, so every item returned
                        // has a positive size.
                        if (size <= 0) continue
                        // The id is appended to the queried collection, which gives image and
                        // video items URIs under different collections.
                        val id = cursor.getLong(0)
                        add(
                            MediaItem(
                                uri = ContentUris.withAppendedId(collection, id).toString(),
                                name = cursor.getString(1) ?: "file",
                                size = size,
                                mime = cursor.getString(3) ?: fallbackMime,
                                modified = cursor.getLong(4),
                                taken = if (cursor.isNull(5)) null else cursor.getLong(5).takeIf { it > 0 },
                                folder = cursor.getString(6) ?: "",
                                folderName = cursor.getString(7) ?: "Без папки",
                            ),
                        )
                    }
                }
            }
            ?: throw IOException("the library did not answer")
    }

    fun open(item: MediaItem): InputStream {
        var uri = Uri.parse(item.uri)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) uri = MediaStore.setRequireOriginal(uri)
        return try {
            // A null stream and a missing file both become SourceException, each with its own
            // message.
            resolver.openInputStream(uri) ?: throw SourceException("the file cannot be opened")
        } catch (_: FileNotFoundException) {
            throw SourceException("the file is gone")
        } catch (_: UnsupportedOperationException) {
            // The original cannot be requested.
            throw SecurityException("no access to the original")
        }
    }
}
