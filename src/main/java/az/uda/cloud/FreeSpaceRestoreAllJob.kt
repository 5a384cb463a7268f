/*
 * Restores each chosen cloud file on the server off the main thread, then on success reports how
 * many returned, clears the selection and reloads the free-space list; on failure it shows the
 * error instead.
 */
package az.uda.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Восстанавливает выбранные файлы на сервере, затем сообщает итог
 * и перезагружает список; при сбое показывает ошибку.
 */
class FreeSpaceRestoreAllJob(
    private val chosen: List<CloudFile>,
    private val api: Api,
    private val doneState: MutableState<String?>,
    private val selectedState: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val cleaner: Cleaner,
    private val inTrashState: MutableState<Boolean>,
    private val filesState: MutableState<List<CloudFile>>,
    private val moreState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // A single failed restore ends the loop and goes to onFailure, while files restored before
        // it stay restored.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                chosen.forEach { api.restore(it.nodeId) }
            }
        }

        result.onSuccess {
            doneState.value = "Возвращено в галерею: ${fileCount(chosen.size)}."
            selectedState.value = emptySet()
            loadFreeSpace(scope, loadingState, errorState, cleaner, inTrashState, filesState, moreState, true)
        }
        result.onFailure { errorState.value = message(it) }
        // Cleared after either branch, so the busy flag drops whether or not restoring worked.
        busyState.value = false
    }
}
