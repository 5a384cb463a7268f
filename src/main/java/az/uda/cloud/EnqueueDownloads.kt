/*
 * Hands every file to the system DownloadManager as its own request, picks a public folder by MIME
 * prefix and shows a notification while it runs and after it finishes.
 */
package az.uda.cloud

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

/** Поставить файлы в очередь системной загрузки, разложив по папкам по типу. */
fun enqueueDownloads(context: Context, files: List<CloudFile>, api: Api) {
    val dm = context.getSystemService(DownloadManager::class.java)
    for (f in files) {
        // Matching is by prefix, so "video/mp4" goes to Movies, "image/png" to Pictures and
        // anything else to Downloads.
        val dir = when {
            f.mime.startsWith("video") -> Environment.DIRECTORY_MOVIES
            f.mime.startsWith("image") -> Environment.DIRECTORY_PICTURES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        val request = DownloadManager.Request(Uri.parse(api.saveLink(f.versionId)))
            .setTitle(f.name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(dir, "UDA Cloud/" + safeName(f.name))
        dm!!.enqueue(request)
    }
}
