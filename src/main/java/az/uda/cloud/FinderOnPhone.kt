/*
 * Zero-argument function object returning the media items that library.onPhone() reports.
 */
package az.uda.cloud

class FinderOnPhone(private val library: Library) : () -> List<MediaItem> {

    override fun invoke(): List<MediaItem> {
        return library.onPhone()
    }
}
