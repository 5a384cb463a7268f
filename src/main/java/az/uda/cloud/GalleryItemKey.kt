/*
 * Adapts an index-and-item key function into an index-only lookup over the list.
 */
package az.uda.cloud

class GalleryItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return this.key(index, this.items[index])
    }
}
