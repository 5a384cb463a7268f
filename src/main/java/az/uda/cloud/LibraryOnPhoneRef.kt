/*
 * Wraps Library.onPhone as a no-argument function, querying the receiver on every call.
 */
package az.uda.cloud

class LibraryOnPhoneRef(private val receiver: Library) : () -> List<MediaItem> {
    override operator fun invoke(): List<MediaItem> = receiver.onPhone()
}
