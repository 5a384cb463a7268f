/*
 * Fetches a link for the file's version on the IO dispatcher and plays it with the shot's mime
 * type, and shows an error from fetching the link as a long toast.
 */
package az.uda.cloud

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun playFile(api: Api, file: CloudFile, context: Context, shot: Shot) {
    val caughtOrNull = runCatching { withContext(Dispatchers.IO) {
        api.fileLink(file.versionId)
    } }
        .onSuccess { link ->
            play(context, Uri.parse(link), shot.mime)
        }
        .exceptionOrNull()
    if (caughtOrNull != null) {
        Toast.makeText(
            context,
            message(caughtOrNull),
            Toast.LENGTH_LONG
        ).show()
    }
}
