// STAND-IN (device part): the phone's media library, which Robolectric lacks.
package az.uda.cloud.stubs

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.content.res.AssetFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * A content provider
 * at MediaStore's authority that serves the images and videos of one folder with the columns the
 * app reads, their bytes, thumbnails of images, and trash requests: a request hands back a
 * PendingIntent for the system sheet, and [answerTrash] applies (or drops) it as the sheet would.
 */
class PhoneLibrary : ContentProvider() {

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val wantVideo = uri.pathSegments.contains("video")
        val wantImage = uri.pathSegments.contains("images")
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        // "_id = ?" is the only filter the app sends besides IS_PENDING = 0.
        val onlyId = if (selection?.contains("_id", true) == true && selection.contains("?")) args?.firstOrNull()?.toLong() else null
        val single = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L).takeIf { it >= 0 }
        for (f in files()) {
            val video = isVideo(f)
            if ((wantVideo && !video) || (wantImage && video)) continue
            val id = idOf(f)
            if ((onlyId != null && id != onlyId) || (single != null && id != single)) continue
            cursor.addRow(columns.map { column(it, f, id) })
        }
        return cursor
    }

    private fun column(name: String, f: File, id: Long): Any? = when (name) {
        MediaStore.MediaColumns._ID -> id
        MediaStore.MediaColumns.DISPLAY_NAME -> f.name
        MediaStore.MediaColumns.SIZE -> f.length()
        MediaStore.MediaColumns.MIME_TYPE -> mime(f)
        MediaStore.MediaColumns.DATE_MODIFIED -> f.lastModified() / 1000
        MediaStore.MediaColumns.DATE_TAKEN -> f.lastModified()
        MediaStore.MediaColumns.BUCKET_ID -> FOLDER.hashCode().toLong()
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> FOLDER
        MediaStore.MediaColumns.IS_PENDING -> 0
        MediaStore.Video.VideoColumns.DURATION -> if (isVideo(f)) 3000L else null
        else -> null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /** ContentResolver.loadThumbnail asks for an image: images answer a scaled copy of themselves. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor {
        // A plain read ("r" comes here as "*/*" without a size) gets the file's own bytes.
        if (opts?.containsKey(android.content.ContentResolver.EXTRA_SIZE) != true) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)!!
        val f = fileOf(uri)
        if (isVideo(f)) throw FileNotFoundException("no thumbnail for a video")
        val side = (opts?.getParcelable<android.graphics.Point>(android.content.ContentResolver.EXTRA_SIZE)?.x ?: 256)
        val full = BitmapFactory.decodeFile(f.absolutePath) ?: throw FileNotFoundException("not an image")
        val thumb = File.createTempFile("thumb", ".png")
        thumb.outputStream().use { Bitmap.createScaledBitmap(full, side, side, true).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumb.length())
    }

    override fun getType(uri: Uri): String? = runCatching { mime(fileOf(uri)) }.getOrNull()

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_trash_request" && method != "create_delete_request") return null
        @Suppress("DEPRECATION")
        // MediaStore sends the uris as ClipData ("clip_data"); a plain uri list is read too.
        val clip = extras?.getParcelable<android.content.ClipData>("clip_data")
        val uris = extras?.getParcelableArrayList<Uri>(MediaStore.EXTRA_URI_LIST)
            ?: clip?.let { c -> List(c.itemCount) { c.getItemAt(it).uri } }.orEmpty()
        pendingTrash = uris.map { fileOf(it) }
        val sheet = Intent("az.uda.cloud.stubs.TRASH_SHEET").setPackage(context!!.packageName)
        val intent = PendingIntent.getActivity(context, 7, sheet, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, intent) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    private fun fileOf(uri: Uri): File {
        val id = ContentUris.parseId(Uri.parse(uri.toString().substringBefore('?')))
        return files().firstOrNull { idOf(it) == id } ?: throw FileNotFoundException(uri.toString())
    }

    companion object {
        const val FOLDER = "Camera"

        /** The folder whose files are the library. */
        val dir: File by lazy { File(System.getProperty("java.io.tmpdir"), "phone-library-${System.nanoTime()}").apply { mkdirs() } }

        /** What the last trash request asked for, until the sheet is answered. */
        @Volatile var pendingTrash: List<File> = emptyList()

        fun install() {
            Robolectric.setupContentProvider(PhoneLibrary::class.java, MediaStore.AUTHORITY)
        }

        /** Puts a file into the library, as the camera would. */
        fun add(source: File): File = source.copyTo(File(dir, source.name), overwrite = true)

        /** The sheet's answer: yes moves the asked files to the bin (they leave the library). */
        fun answerTrash(yes: Boolean): Int {
            val asked = pendingTrash
            pendingTrash = emptyList()
            return if (yes) asked.count { it.delete() } else 0
        }

        private fun files(): List<File> = dir.listFiles().orEmpty().filter { it.isFile && it.length() > 0 }.sortedBy { it.name }

        private fun idOf(f: File): Long = (f.name.hashCode().toLong() and 0x7fffffff) + 1

        private fun isVideo(f: File) = mime(f).startsWith("video")

        private fun mime(f: File) = when (f.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "3gp" -> "video/3gpp"
            else -> "application/octet-stream"
        }
    }
}
