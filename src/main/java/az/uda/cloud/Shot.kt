package az.uda.cloud

/**
 * Снимок камеры — в облаке, на телефоне или и там, и там.
 *
 * [cloud] — облачная копия, [local] — местная. [at] — момент кадра.
 */
data class Shot(
    val key: String,
    val name: String,
    val size: Long,
    val mime: String,
    val at: Long,
    val cloud: CloudFile?,
    val local: MediaItem?,
    val place: Place,
) {
    val isVideo get() = mime.startsWith("video")
    /**
     * Only the MIME prefix is checked. For example, "image/jpeg" is true and "application/pdf" is
     * false.
     */
    val isMedia get() = isVideo || mime.startsWith("image")
}
