/*
 * Storage usage and limit, with free space derived from them.
 */
package az.uda.cloud

import kotlin.math.max

data class Space(val used: Long, val limit: Long?, val trashCount: Int = 0, val trashBytes: Long = 0, val plan: String? = null, val planUntil: String? = null) {
    /**
     * Null when there is no limit; used 120 with limit 100 yields 0.
     */
    val free: Long? get() = limit?.let { max(0L, it - used) }
}
