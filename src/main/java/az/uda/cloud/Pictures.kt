package az.uda.cloud

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thumbnails and the JPEG sizes the app works with:
 *
 *  - ~320 px (what the grid shows, and what gets sent to the server as a preview),
 *  - ~2048 px (what the viewer opens: big, but not the full original).
 *
 * Small pictures come from `ContentResolver.loadThumbnail` where available. Larger ones
 * are decoded with a target size (`ImageDecoder`) or with a power-of-two sample size
 * (`BitmapFactory`), so the full original is never held in memory.
 */
object Pictures {

    const val TILE = 320
    private const val BIG = 2048
    private const val MAX = 64 * 1024          // the upper limit for the compressed picture
    private const val TARGET = 40 * 1024       // the soft threshold pursued by the down-scaling

    /**
     * The cache limit is in bytes at 4 bytes a pixel. A 320x320 tile takes 409,600 bytes, so about
     * 122 tiles fit.
     */
    private val memory = object : LruCache<String, ImageBitmap>(48 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
    }

    // At most four decodes at a time.
    private val decoding = Dispatchers.IO.limitedParallelism(4)

    fun cached(shot: Shot): ImageBitmap? = memory.get(shot.key)

    /**
     * The thumbnail of this shot. Local file first; when it is not there, the preview
     * kept at the server.
     */
    suspend fun tile(context: Context, api: Api, shot: Shot): ImageBitmap? = withContext(decoding) {
        memory.get(shot.key)?.let { return@withContext it }
        if (!shot.isMedia) return@withContext null

        // A local decode that throws or returns null falls through to the server preview.
        val bitmap = shot.local
            ?.let { runCatching { decode(context, Uri.parse(it.uri), isVideo = it.isVideo(), side = TILE) }.getOrNull() }
            ?: shot.cloud
                ?.takeIf { it.hasPreview }
                ?.let { serverPreview(context, api, it.nodeId) }

        // Only successful results are cached, so a failed shot is tried again next time.
        bitmap?.asImageBitmap()?.also { memory.put(shot.key, it) }
    }

    private fun cacheFile(context: Context, nodeId: String): File =
        File(File(context.cacheDir, "previews").apply { mkdirs() }, "$nodeId.jpg")

    /** Drops these previews from memory and from the disk cache. */
    fun forget(context: Context, nodeIds: Collection<String>) {
        nodeIds.forEach { id -> memory.remove(id); cacheFile(context, id).delete() }
    }

    /** Drops every cached preview whose id is not in [nodeIds]. */
    fun forgetAllBut(context: Context, nodeIds: Set<String>) {
        File(context.cacheDir, "previews").listFiles()?.forEach { file ->
            val id = file.name.substringBefore('.')
            // The id is the name up to the first dot, so "id.jpg" and "id.jpg.part" both belong to
            // the same node.
            if (id !in nodeIds) { memory.remove(id); file.delete() }
        }
    }

    /**
     * The preview kept by the server: downloaded only when we don't already have it,
     * then kept in the cache directory.
     */
    private fun serverPreview(context: Context, api: Api, nodeId: String): Bitmap? {
        val file = cacheFile(context, nodeId)

        if (!file.exists()) {
            val bytes = runCatching { api.preview(nodeId) }.getOrNull() ?: return null
            // The preview is written to a side file and renamed, so the exists() check above never
            // takes a half-written file as cached.
            val part = File("${file.path}.part")
            part.writeBytes(bytes)
            part.renameTo(file)
        }
        return BitmapFactory.decodeFile(file.path)
    }

    /** The picture for the viewer: good, but the original must not be loaded. */
    fun big(context: Context, uri: Uri, isVideo: Boolean): Bitmap? =
        decode(context, uri, isVideo, side = BIG)

    /** The viewer-sized picture of a file, decoded already scaled down. */
    fun bigFromFile(file: File): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return runCatching {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
                    fit(decoder, info.size, side = BIG)
                }
            }.getOrNull()
        }
        return sampled(BIG) { o -> BitmapFactory.decodeFile(file.path, o) }
    }

    /** The 320px JPEG preview of a media item. */
    fun previewJpeg(context: Context, item: MediaItem): ByteArray? =
        runCatching {
            decode(context, Uri.parse(item.uri), isVideo = item.isVideo(), side = TILE)
        }.getOrNull()?.let(::jpeg)

    /** Same, from a file. */
    fun previewJpeg(file: File): ByteArray? {
        val small = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
                    fit(decoder, info.size, side = TILE)
                }
            }.getOrNull()
        } else {
            runCatching { sampled(TILE) { o -> BitmapFactory.decodeFile(file.path, o) } }.getOrNull()
        }

        return small?.let(::jpeg)
    }

    /** The preview of a video at a URL: its first frame. */
    fun videoPreviewJpeg(url: String): ByteArray? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(url, HashMap())
            // The time is in microseconds; this takes the sync frame nearest the start.
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?.let { jpeg(scaleDown(it, TILE)) }
        } catch (e: RuntimeException) {
            null // no frame could be read
        } finally {
            retriever.release()
        }
    }

    /** The avatar: a square 320px JPEG. */
    fun avatarJpeg(context: Context, uri: Uri): ByteArray? {
        val bitmap = runCatching {
            // The decode uses 512, above TILE, so the thumbnail path is skipped and the crop still
            // has detail. A 512x384 picture crops to 384x384 at x offset 64, then scales to 320.
            decode(context, uri, isVideo = false, side = 512)
        }.getOrNull() ?: return null

        // Square-cropped from the centre.
        val side = minOf(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(
            bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side
        )
        return jpeg(scaleDown(square, TILE))
    }

    /** Lowers the quality, then the size, until the JPEG fits the limits. */
    private fun jpeg(first: Bitmap): ByteArray? {
        var bitmap = first
        repeat(4) {
            for (quality in intArrayOf(80, 70, 60, 50)) {
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                // Any quality is accepted at or under TARGET, but quality 50 is the last try at
                // this size, so it may go up to MAX. A 50 KiB result is rejected at quality 80 and
                // kept at quality 50.
                if (out.size() <= TARGET || (quality == 50 && out.size() <= MAX)) return out.toByteArray()
            }
            // Edges shrink to three quarters with integer division, so a 320 px picture is tried
            // at 320, 240, 180 and 135 px. The fourth shrink is never compressed, and null
            // follows.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 3 / 4, bitmap.height * 3 / 4, true)
        }
        return null
    }

    internal fun decode(context: Context, uri: Uri, isVideo: Boolean, side: Int): Bitmap? {
        val resolver = context.contentResolver

        // API 29+: the ready-made thumbnail, only for small sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && side <= TILE) {
            // The requested size is not relied on; scaleDown keeps the longer edge within side.
            return scaleDown(resolver.loadThumbnail(uri, Size(side, side), null), side)
        }

        if (isVideo) {
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(context, uri)
                retriever.getFrameAtTime(0)?.let { scaleDown(it, side) }
            } finally {
                retriever.release()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                fit(decoder, info.size, side)
            }
        }

        return sampled(side) { options ->
            (resolver.openInputStream(uri) ?: throw IOException("the file cannot be opened"))
                .use { BitmapFactory.decodeStream(it, null, options) }
        }
    }

    /** Scales the decode down so the longer edge is at most side px. */
    private fun fit(d: ImageDecoder, size: Size, side: Int) {
        // A software bitmap keeps its pixels readable for the later compress and scaling steps.
        d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        val longest = maxOf(size.width, size.height)
        if (longest > side) {
            // A 4000x3000 picture with side 2048 becomes 2048x1536. The maxOf(1, …) keeps a very
            // thin picture from getting a zero edge.
            d.setTargetSize(
                maxOf(1, size.width * side / longest),
                maxOf(1, size.height * side / longest)
            )
        }
    }

    /**
     * Reads the bounds first, then decodes with the largest power-of-two sample that
     * still covers the target size, then scales down exactly.
     */
    private fun sampled(side: Int, read: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth and outHeight are filled. read runs twice, so it
        // must open a fresh source each time.
        read(bounds)

        var sample = 1
        // This picks the largest power of two that still leaves the longer edge at or above side.
        // A 5000 px edge with side 2048 gives sample 2 (2500 px), and scaleDown then brings it to
        // 2048. Bounds of zero or less keep sample at 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= side) sample *= 2

        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return read(options)?.let { scaleDown(it, side) }
    }

    private fun scaleDown(b: Bitmap, side: Int): Bitmap {
        val longest = maxOf(b.width, b.height)
        if (longest <= side) return b
        return Bitmap.createScaledBitmap(
            b, maxOf(1, b.width * side / longest), maxOf(1, b.height * side / longest), true
        )
    }

    /**
     * The duration of each video in MediaStore, keyed by its content URI; empty when
     * the query fails.
     */
    fun durations(context: Context): Map<String, Long> = runCatching {
        context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION),
            null, null, null
        )?.use { c ->
            buildMap {
                while (c.moveToNext()) {
                    // Rows with no duration are left out, so a missing key means the duration is
                    // unknown.
                    if (c.isNull(1)) continue
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0)
                    )
                    put(uri.toString(), c.getLong(1))
                }
            }
        } ?: emptyMap()
    }.getOrDefault(emptyMap())
}
