/*
 * Adapts Library.open to a function type, passing each MediaItem straight through.
 */
package az.uda.cloud

import java.io.InputStream

class LibraryOpenRef(private val receiver: Library) : (MediaItem) -> InputStream {
    override operator fun invoke(item: MediaItem): InputStream = receiver.open(item)
}
