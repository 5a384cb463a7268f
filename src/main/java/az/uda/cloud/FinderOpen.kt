/*
 * Function object that opens a media item through library.open and returns its stream.
 */
package az.uda.cloud

import java.io.InputStream

class FinderOpen(private val library: Library) : (MediaItem) -> InputStream {

    override fun invoke(item: MediaItem): InputStream {
        return library.open(item)
    }
}
