package az.uda.cloud

/** Which media kinds are included from the given [folders]. */
data class Selection(val photos: Boolean, val videos: Boolean, val folders: Set<String>) {
    /**
     * An item counts only if its folder is listed and its kind is enabled.
     */
    fun includes(item: MediaItem): Boolean =
        item.folder in folders && if (item.isVideo()) videos else photos
}
