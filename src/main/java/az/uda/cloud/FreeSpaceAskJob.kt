package az.uda.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Готовит вопрос об удалении: сколько выбранных файлов уже ушло с телефона,
 * их число и объём, и само действие очистки.
 */
class FreeSpaceAskJob(
    private val chosen: List<CloudFile>,
    private val db: MediaDb,
    private val lostState: MutableState<Int>,
    private val askingState: MutableState<String?>,
    private val cleaner: Cleaner,
    private val actionState: MutableState<(() -> Freed)?>
) {
    suspend operator fun invoke() {
        val lost = withContext(Dispatchers.IO) {
            db.leftPhoneAmong(chosen.map { it.sha256 })
        }
        lostState.value = lost
        askingState.value = "${fileCount(chosen.size)}, ${Parts.mb(chosen.sumOf { it.size })}"
        // The purge is only stored here, not run. It holds this same chosen list, so running it
        // later purges exactly what the question described.
        actionState.value = { cleaner.purge(chosen) }
    }
}
