/*
 * Downloads a file for sharing off the main thread, writing progress into the shared state, then
 * passes it to another app through a FileProvider URI, or shows a toast with the error.
 */
package az.uda.cloud

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Скачать файл и передать во внешнее приложение с прогрессом; об ошибке — тост. */
internal suspend fun shareFileAndReport(
    context: Context,
    api: Api,
    file: CloudFile,
    sharing: MutableState<Float?>,
    shot: Shot,
) {
    runCatching { withContext(Dispatchers.IO) { fetchShareFile(context, api, file, sharing) } }
        .onSuccess { saved ->
            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", saved)
            share(context, uri, shot.mime)
        }
        .onFailure { e ->
            Toast.makeText(context, "Не удалось: " + e.message(), Toast.LENGTH_LONG).show()
        }
    // Reset on both paths, so the progress indicator clears after success or failure.
    sharing.value = null
}
