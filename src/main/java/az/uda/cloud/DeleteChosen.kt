/*
 * Moves the chosen cloud shots to the cloud trash one by one on the IO dispatcher, then updates
 * the gallery state, clears the selection and busy flag, and shows a toast.
 */
package az.uda.cloud

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteChosen(
    state: GalleryState,
    context: Context,
    chosen: List<Shot>,
    api: Api,
    selected: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
) {
    val deleted = HashSet<String>()
    // A failure stops the loop but is caught, so shots trashed before it still leave the state and
    // are counted in the toast.
    val caught = runCatching {
        withContext(Dispatchers.IO) {
            chosen.forEach { shot ->
                api.trash(shot.cloud!!.nodeId)
                deleted.add(shot.cloud.nodeId)
            }
        }
    }.exceptionOrNull()
    state.removed(deleted)
    selected.value = emptySet()
    busy.value = false
    val text = if (caught == null) "В корзине облака: ${fileCount(deleted.size)}"
    else "Удалено ${deleted.size}, остальные нет: ${message(caught)}"
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
