/*
 * Zero-argument function object returning whatever cleaner.allInCloud() lists as cloud files.
 */
package az.uda.cloud

class FinderAllInCloud(private val cleaner: Cleaner) : () -> List<CloudFile> {

    override fun invoke(): List<CloudFile> {
        return cleaner.allInCloud()
    }
}
