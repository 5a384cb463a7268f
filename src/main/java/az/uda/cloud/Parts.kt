package az.uda.cloud

import java.util.Locale
import kotlin.math.min

/** Small pure rules. */
object Parts {

    /** The 1-based parts that are missing or not of the expected length. */
    fun missing(count: Int, partSize: Long, total: Long, held: Map<Int, Long>): List<Int> =
        (1..count).filter { held[it] != length(it, partSize, total).toLong() }

    /** Bytes in part [number]: always partSize, except the last, which is what is left. */
    fun length(number: Int, partSize: Long, total: Long): Int =
        min(partSize, total - (number - 1) * partSize).toInt()

    /**
     * Lowercase, two digits per byte; negative bytes print unsigned, so -1 gives "ff".
     */
    fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (b in bytes) append("%02x".format(b))
    }

    /** The same file, size and attempt always give the same key. */
    fun idempotencyKey(sha256: String, size: Long, attempt: Int = 0): String =
        "android-$sha256-$size" + if (attempt > 0) "-r$attempt" else ""

    /**
     * Locale.ROOT keeps a dot separator: 1572864 bytes gives "1.5 МиБ".
     */
    fun mib(bytes: Long): String = "%.1f МиБ".format(Locale.ROOT, bytes / 1048576.0)
    /**
     * Decimal megabytes: 1500000 bytes gives "1.5 МБ".
     */
    fun mb(bytes: Long): String = "%.1f МБ".format(Locale.ROOT, bytes / 1e6)
}
