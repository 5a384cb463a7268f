/*
 * Pairs a MediaItem with its sha, FileState, uploadId, attempt count and txStart.
 */
package az.uda.cloud

data class Row(
    val item: MediaItem,
    val sha: String?,
    val state: FileState,
    val uploadId: String?,
    val attempt: Int,
    val txStart: Long?,
)
