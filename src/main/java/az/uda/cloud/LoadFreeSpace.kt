package az.uda.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the next page of the media or the bin (from the start when [reset]) into [files]; [more]
 * tells whether a further page may follow. A failure is shown in [error].
 */
fun loadFreeSpace(
    scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>,
    cleaner: Cleaner, inTrash: MutableState<Boolean>, files: MutableState<List<CloudFile>>,
    more: MutableState<Boolean>, reset: Boolean,
) {
    val trash = inTrash.value
    loading.value = true
    error.value = null
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { loadPage(cleaner, reset, inTrash, files) } }
            .onSuccess { page ->
                // A page of the other list (switched meanwhile) is dropped.
                if (inTrash.value == trash) {
                    files.value = if (reset) page else files.value + page
                    more.value = page.size >= Cleaner.PAGE
                }
            }
            .onFailure { error.value = message(it) }
        loading.value = false
    }
}
