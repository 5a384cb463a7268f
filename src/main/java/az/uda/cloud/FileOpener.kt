package az.uda.cloud

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches a link to the cloud file and plays it; shows a toast when that fails. */
private class FileOpener(
    private val api: Api,
    private val file: CloudFile,
    private val context: Context,
    private val shot: Shot,
) {
    suspend fun open() {
        // runCatching turns any failure of the IO-dispatched request into a toast; a cancellation
        // goes on to the caller.
        val result = runCatching { withContext(Dispatchers.IO) { FileLinkLoader(api, file).load() } }
        // Playback runs back on the caller's context.
        result.onSuccess { link -> play(context, Uri.parse(link), shot.mime) }
        result.onFailure { e ->
            if (e is CancellationException) throw e
            Toast.makeText(context, message(e), Toast.LENGTH_LONG).show()
        }
    }
}
