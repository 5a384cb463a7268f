/*
 * Queues the files' downloads off the main thread, then shows one long toast with either the file
 * count or the error's message.
 */
package az.uda.cloud

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Поставить записи на загрузку в фоне и написать, что вышло. */
internal suspend fun downloadFilesAndReport(context: Context, files: List<CloudFile>, api: Api) {
    // Files queued before a failure stay queued, and only the error is reported.
    val error = runCatching { withContext(Dispatchers.IO) { enqueueDownloads(context, files, api) } }.exceptionOrNull()
    val text = if (error == null) "Скачивание на телефон началось: " + fileCount(files.size) +
        ". Ход виден в уведомлениях."
    else "Не удалось: " + error.message()
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
