package az.uda.cloud

class GalleryItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // Items have no content type.
    override fun invoke(index: Int): Any? {
        // The lookup is kept, so an index outside items still throws.
        this.items[index]
        return null
    }
}
