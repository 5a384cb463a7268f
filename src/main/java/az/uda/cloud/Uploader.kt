package az.uda.cloud

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Case-sensitive prefix test: "video/mp4" matches, "Video/mp4" does not.
 */
fun MediaItem.isVideo(): Boolean = mime.startsWith("video")

// Kind of the item followed by the last segment of its URI.
val MediaItem.label: String
    get() = (if (isVideo()) "\u0432\u0438\u0434\u0435\u043e" else "\u0444\u043e\u0442\u043e") + " \u2116" +
        uri.substringAfterLast('/')

/**
 * Sends one file to the cloud in parts: the upload is opened under the file's idempotency key, the
 * parts the cloud does not hold yet go to the addresses it signs, and completing hands the file to
 * the cloud's SHA-256 check.
 */
class Uploader(
    private val cloud: Cloud,
    private val open: (MediaItem) -> InputStream,
    private val log: (String) -> Unit,
) {
    /** SHA-256 of the file's bytes, lowercase hex; reports the bytes read so far. */
    suspend fun sha256(item: MediaItem, progress: (Progress) -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        var done = 0L
        open(item).use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val n = source { input.read(buffer) }
                if (n < 0) break
                digest.update(buffer, 0, n)
                done += n
                progress(Progress.Hashing(done, item.size))
            }
        }
        // The upload announces the scanned size, so a file that has changed since is not sent.
        if (done != item.size) throw SourceException("the file changed while reading")
        return Parts.hex(digest.digest())
    }

    /** Uploads what the cloud lacks of this file and completes the upload. */
    suspend fun send(item: MediaItem, sha: String, attempt: Int, progress: (Progress) -> Unit): Sent {
        val body = JSONObject()
            .put("sha256", sha).put("size", item.size).put("name", item.name).put("mime", item.mime)
            .put("modifiedAt", Instant.ofEpochSecond(item.modified).toString())
            .put("capturedAt", item.taken?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
            .put("folder", item.folderName.ifEmpty { null })
        val upload = cloud.call("/v1/uploads", "POST", body, Parts.idempotencyKey(sha, item.size, attempt))
        val id = upload.getString("uploadId")
        when (upload.getString("state")) {
            "verified" -> {
                log("${item.label}: такое содержимое уже в облаке")
                return Sent.Verified
            }
            "removed" -> return Sent.Removed
            "verifying" -> return Sent.Waiting(id)
        }

        val partSize = upload.getLong("partSize")
        val count = ((item.size + partSize - 1) / partSize).toInt()
        val held = mutableMapOf<Int, Long>()
        val etags = mutableMapOf<Int, String>()
        upload.optJSONArray("parts")?.let { a ->
            for (i in 0 until a.length()) {
                val p = a.getJSONObject(i)
                held[p.getInt("number")] = p.getLong("size")
                etags[p.getInt("number")] = p.getString("etag")
            }
        }
        val missing = Parts.missing(count, partSize, item.size, held)
        if (missing.size < count) log("${item.label}: в облаке уже ${count - missing.size} из $count частей, догружаю остальные")

        // Bytes the cloud holds count as sent from the start.
        var sent = item.size - missing.sumOf { Parts.length(it, partSize, item.size).toLong() }
        progress(Progress.Sending(sent, item.size))
        if (missing.isNotEmpty()) open(item).use { input ->
            // The first part is the longest, so one buffer of its length holds any part.
            val data = ByteArray(Parts.length(1, partSize, item.size))
            var at = 0L
            for (number in missing) {
                coroutineContext.ensureActive()
                val start = (number - 1) * partSize
                source { skip(input, start - at) }
                val length = Parts.length(number, partSize, item.size)
                source { fill(input, data, length) }
                at = start + length
                val url = cloud.call("/v1/uploads/$id/parts/$number", "POST").getString("url")
                val before = sent
                etags[number] = cloud.put(url, data, length) { progress(Progress.Sending(before + it, item.size)) }
                sent = before + length
            }
        }

        val parts = JSONArray()
        for (number in 1..count) parts.put(JSONObject().put("number", number).put("etag", etags.getValue(number)))
        val done = cloud.call("/v1/uploads/$id/complete", "POST", JSONObject().put("parts", parts))
        return when (done.getString("state")) {
            "verified" -> Sent.Verified
            "removed" -> Sent.Removed
            else -> Sent.Waiting(id)
        }
    }

    /** The upload's state as the cloud has it now: "verifying", "verified", "expired", "failed"… */
    fun state(uploadId: String): String = cloud.call("/v1/uploads/$uploadId", "GET").getString("state")

    /** A failure to read the phone's file is the file's fault, not the network's. */
    private inline fun <T> source(read: () -> T): T = try {
        read()
    } catch (e: SourceException) {
        throw e
    } catch (e: IOException) {
        throw SourceException(e.message ?: e.javaClass.simpleName)
    }

    private fun skip(input: InputStream, bytes: Long) {
        var left = bytes
        while (left > 0) {
            val n = input.skip(left)
            if (n <= 0) {
                // skip may stop short; one read tells a pause from the end of the file.
                if (input.read() < 0) throw SourceException("the file is shorter than announced")
                left--
            } else left -= n
        }
    }

    private fun fill(input: InputStream, data: ByteArray, length: Int) {
        var at = 0
        while (at < length) {
            val n = input.read(data, at, length - at)
            if (n < 0) throw SourceException("the file is shorter than announced")
            at += n
        }
    }
}
