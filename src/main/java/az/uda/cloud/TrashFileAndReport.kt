/*
 * Moves a file to the cloud trash off the main thread, then either drops it from the gallery state
 * with a short toast or shows the error.
 */
package az.uda.cloud

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Удалить в корзину в фоне, убрать из ленты и сообщить итог. */
internal suspend fun trashFileAndReport(api: Api, id: String, state: GalleryState, context: Context) {
    runCatching { withContext(Dispatchers.IO) { trashFile(api, id) } }
        .onSuccess {
            // The item leaves the feed only once trashing has succeeded.
            state.removed(setOf(id))
            Toast.makeText(context, "Файл в корзине облака", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(context, "Не удалено: " + it.message(), Toast.LENGTH_LONG).show()
        }
}
