package az.uda.cloud

import androidx.compose.runtime.MutableState

// The remaining page parameters keep their defaults.
suspend fun loadPage(cleaner: Cleaner, reset: Boolean, inTrash: MutableState<Boolean>, files: MutableState<List<CloudFile>>): List<CloudFile> =
    cleaner.page(inTrash.value, if (reset) 0 else files.value.size)
