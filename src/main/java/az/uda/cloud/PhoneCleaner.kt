package az.uda.cloud

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * Finds what can be freed on the phone: files verified in the cloud with the
 * same hash and size, unchanged on the phone since, and whose content hashed
 * again still matches what was sent.
 */
class PhoneCleaner(
    private val inCloud: () -> List<CloudFile>,
    private val verifiedRows: () -> List<Row>,
    private val onPhone: () -> List<MediaItem>,
    private val open: (MediaItem) -> InputStream,
) {

    /** What can be freed; [report] gets the index of the candidate being hashed and the candidate count. */
    fun safeToRemove(report: (Int, Int) -> Unit): List<MediaItem> {
        // Keyed by hash; if two cloud files share a hash, the last size wins.
        val cloud = inCloud().associate { it.sha256 to it.size }
        val byUri = onPhone().associateBy { it.uri }
        // Cheap checks run first, so only likely matches are read and hashed again.
        val candidates = verifiedRows().filter {
            it.state == FileState.VERIFIED &&
            it.sha != null &&
            cloud[it.sha] == it.item.size &&
            run {
                val now = byUri[it.item.uri]
                // A file gone, resized or modified since verification is skipped.
                now != null && now.size == it.item.size && now.modified == it.item.modified
            }
        }
        // report runs before each hash, with a 0-based index.
        return candidates.filterIndexed { i, row ->
            report(i, candidates.size)
            // An unreadable file hashes to null and never matches, since sha is non-null here.
            sha256(row.item) == row.sha
        }.map { it.item }
    }

    /** SHA-256 of what is on the phone now, or null if it cannot be read. */
    private fun sha256(file: MediaItem): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1024 * 1024)
        open(file).use { input ->
            var n = input.read(buffer)
            while (n >= 0) {
                digest.update(buffer, 0, n)
                n = input.read(buffer)
            }
        }
        Parts.hex(digest.digest())
    } catch (_: IOException) {
        null
    } catch (_: SecurityException) {
        null
    }
}
