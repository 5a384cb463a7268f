/*
 * Describes one media file; taken is nullable, and both folder fields default to empty.
 */
package az.uda.cloud

data class MediaItem(
    val uri: String,
    val name: String,
    val size: Long,
    val mime: String,
    val modified: Long,
    val taken: Long?,
    val folder: String = "",
    val folderName: String = ""
)
