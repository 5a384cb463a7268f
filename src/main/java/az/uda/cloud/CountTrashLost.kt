/*
 * Counts lost files on the IO dispatcher; on success it stores the count, builds the confirmation
 * text and sets the action that empties the trash, while any failure only sets the error message.
 */
package az.uda.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun countTrashLost(
    db: MediaDb, cleaner: Cleaner, trashCount: Int,
    lost: MutableState<Int>, space: MutableState<Space?>,
    asking: MutableState<String?>, action: MutableState<(() -> Freed)?>,
    error: MutableState<String?>,
) {
    runCatching { withContext(Dispatchers.IO) { countLostInTrash(db, cleaner) } }
        .onSuccess { count ->
            lost.value = count
            // Space must already be loaded: a null value throws here, outside runCatching.
            asking.value = "${fileCount(trashCount)}, ${Parts.mb(space.value!!.trashBytes)}"
            action.value = { cleaner.emptyTrash() }
        }
        .onFailure { error.value = message(it) }
}
