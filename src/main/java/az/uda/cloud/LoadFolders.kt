package az.uda.cloud

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class LoadFolders(
    private val context: Context,
    private val folders: MutableState<List<Folder>>,
) : suspend (CoroutineScope) -> List<Folder> {

    // Falls back to the folders already shown when the library can't be read.
    override suspend fun invoke(scope: CoroutineScope): List<Folder> {
        // A new Library is built on every call, and the state is only read here, never written.
        return runCatching { Library(context).folders() }.getOrDefault(folders.value)
    }
}
