package az.uda.cloud

import kotlinx.coroutines.CoroutineScope

/**
 * A null result means the check failed, which is different from an empty list.
 */
class SafeToRemoveOrNull(private val cleaner: PhoneCleaner) : suspend (CoroutineScope) -> List<MediaItem>? {

    // Progress is ignored; any failure yields null.
    override suspend fun invoke(scope: CoroutineScope): List<MediaItem>? {
        return runCatching { cleaner.safeToRemove { _, _ -> } }.getOrNull()
    }
}
