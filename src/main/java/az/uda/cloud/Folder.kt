/*
 * Groups media items by folder key into summaries that count photos and videos, sorted by name.
 */
package az.uda.cloud

data class Folder(
    val key: String,
    val name: String,
    val photos: Int,
    val videos: Int,
) {
    companion object {
        /**
         * Each folder's name comes from its group's first item, and sorting ignores letter case.
         */
        fun of(items: List<MediaItem>): List<Folder> = items
            .groupBy { it.folder }
            .map { (k, v) ->
                Folder(k, v.first().folderName,
                    v.count { !it.isVideo() }, v.count { it.isVideo() })
            }
            .sortedBy { it.name.lowercase() }
    }
}
