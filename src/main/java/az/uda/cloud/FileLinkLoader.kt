/*
 * Binds an api and file; load() requests the link for file.versionId.
 */
package az.uda.cloud

internal class FileLinkLoader(
    private val api: Api,
    private val file: CloudFile,
) {
    suspend fun load(): String = api.fileLink(file.versionId)
}
