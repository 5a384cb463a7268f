package az.uda.cloud

/** What the phone grew, changed or lost since the ledger last looked. */
object Reconcile {
    /** A row the ledger already holds. */
    data class Known(val uri: String, val size: Long, val modified: Long)

    data class Plan(val add: List<MediaItem>, val changed: List<MediaItem>, val gone: List<String>)

    /** New uris are added, a known uri with another size or time is changed, a known uri not seen is gone. */
    fun plan(known: List<Known>, seen: List<MediaItem>): Plan {
        val byUri = known.associateBy { it.uri }
        val add = mutableListOf<MediaItem>()
        val changed = mutableListOf<MediaItem>()
        for (item in seen) {
            val k = byUri[item.uri]
            if (k == null) add += item
            else if (k.size != item.size || k.modified != item.modified) changed += item
        }
        val present = seen.mapTo(HashSet()) { it.uri }
        return Plan(add, changed, known.map { it.uri }.filter { it !in present })
    }
}
