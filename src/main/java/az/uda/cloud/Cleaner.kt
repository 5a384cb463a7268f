package az.uda.cloud

import org.json.JSONArray
import org.json.JSONObject

/**
 * Purges go out in batches of this many node ids, so 1,200 files make three calls of 500, 500 and
 * 200.
 */
const val PHONE_BATCH = 500

/** Lists cloud and bin contents for clearing space, and purges them permanently. */
class Cleaner(
    private val cloud: Cloud,
    private val removed: (String) -> Unit,
) {

    /** One page of the bin or of the media, biggest first unless asked otherwise. */
    fun page(trash: Boolean, offset: Int, limit: Int = PAGE, biggestFirst: Boolean = true): List<CloudFile> {
        // Without the sort parameter the server's own order applies.
        val order = if (biggestFirst) "sort=size_desc&" else ""
        val answer = cloud.list("/v1/${if (trash) "trash" else "media"}?$order" +
            "limit=$limit&offset=$offset")
        return (0 until answer.length()).map { CloudFile.of(answer.getJSONObject(it)) }
    }

    /** Everything in the bin, fetched page by page until a short page comes back. */
    fun allInTrash(): List<CloudFile> {
        val files = mutableListOf<CloudFile>()
        do {
            // The offset is the count gathered so far, so each page starts where the last one
            // ended.
            val more = page(trash = true, offset = files.size)
            files += more
        } while (more.size >= PAGE)
        return files
    }

    /** Everything in the cloud, in unsorted pages of 500. */
    fun allInCloud(): List<CloudFile> {
        val files = mutableListOf<CloudFile>()
        do {
            val more = page(trash = false, offset = files.size, limit = MAX_PAGE)
            files += more
        } while (more.size >= MAX_PAGE)
        return files
    }

    /** Purges these in batches, and reports each purged file's hash once its batch
     *  has been answered. */
    fun purge(files: List<CloudFile>): Freed {
        var count = 0
        var bytes = 0L
        // An empty list makes no call and returns zero files and zero bytes.
        for (batch in files.chunked(PHONE_BATCH)) {
            val body = JSONObject().put("nodeIds", JSONArray(batch.map(CloudFile::nodeId)))
            // Sent without an idempotency key.
            val answer = cloud.call("/v1/media/purge", "POST", body)
            // Totals come from the server's answer, not from the batch size.
            count += answer.getInt("purgedCount")
            bytes += answer.getLong("freedBytes")
            // If a later batch throws, earlier batches have already been reported and the rest are
            // not.
            batch.forEach { removed(it.sha256) }
        }
        return Freed(count, bytes)
    }

    /** Purges the whole bin with a single call. */
    fun emptyTrash(): Freed {
        // Listed first so every file in the bin can be reported as removed afterwards.
        val listed = allInTrash()
        val answer = cloud.call("/v1/media/purge", "POST", JSONObject().put("trash", true))
        listed.forEach { removed(it.sha256) }
        return Freed(answer.getInt("purgedCount"), answer.getLong("freedBytes"))
    }

    companion object {
        private const val BATCH = 500
        private const val MAX_PAGE = 500
        const val PAGE = 100
    }
}
