/*
 * Wraps Cleaner.allInCloud as a no-argument function, calling it anew on each invocation.
 */
package az.uda.cloud

class CleanerAllInCloudRef(private val receiver: Cleaner) : () -> List<CloudFile> {
    override operator fun invoke(): List<CloudFile> = receiver.allInCloud()
}
