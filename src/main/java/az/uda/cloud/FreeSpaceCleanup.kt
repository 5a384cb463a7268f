/*
 * Runs a cleanup action on the IO dispatcher, reports the freed count and megabytes, restarts the
 * schedule, and in picking mode clears the selection and reloads the first page.
 */
package az.uda.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun freeSpaceCleanup(
    run: () -> Freed, context: Context, done: MutableState<String?>,
    picking: MutableState<Boolean>, selected: MutableState<Set<String>>,
    scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>,
    cleaner: Cleaner, inTrash: MutableState<Boolean>, files: MutableState<List<CloudFile>>,
    more: MutableState<Boolean>, busy: MutableState<Boolean>,
) {
    // FreeSpaceRunJob wraps run and is invoked at once; its Freed result supplies the count and
    // bytes.
    runCatching { withContext(Dispatchers.IO) { FreeSpaceRunJob(run)() } }
        .onSuccess { freed ->
            done.value = "Удалено: ${fileCount(freed.count)}, освобождено ${Parts.mb(freed.bytes)}."
            Schedule.restart(context)
            if (picking.value) {
                selected.value = emptySet()
                loadFreeSpace(scope, loading, error, cleaner, inTrash, files, more, reset = true)
            }
        }
        .onFailure { error.value = message(it) }
    // Reached after success or a caught failure, so busy resets either way.
    busy.value = false
}
