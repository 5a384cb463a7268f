package az.uda.cloud

import androidx.compose.runtime.MutableState

/** The phone's items that are safe to remove, with progress reported into [checked]. */
class SafeRemovalTask(
    private val cleaner: PhoneCleaner,
    private val checked: MutableState<Pair<Int, Int>>,
) {
    /**
     * Each progress callback overwrites [checked] with its pair, so only the latest pair is kept.
     */
    suspend operator fun invoke(): List<MediaItem> =
        cleaner.safeToRemove { i, n -> checked.value = (i to n) }
}
