package az.uda.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Отмечает в базе файлы, ушедшие в корзину телефона, пишет об этом в журнал,
 * показывает итог и начинает новый круг.
 */
class FreePhoneRemovalJob(
    private val db: MediaDb,
    private val gone: List<MediaItem>,
    private val doneState: MutableState<String>,
    private val roundState: MutableState<Int>
) {
    suspend operator fun invoke() {
        // Database marking and logging run on the IO dispatcher. If either throws, the summary and
        // the new round below are never set.
        withContext(Dispatchers.IO) {
            // Владелец телефона сам выбрал эти файлы, значит это ручной уход.
            db.leftThePhone(gone.map { it.uri })
            db.log("убрано в корзину телефона по кнопке владельца: " +
                "${gone.size}, ${Parts.mib(gone.sumOf { it.size })}")
        }
        doneState.value =
            "В корзину телефона ушло: ${fileCount(gone.size)}, ${Parts.mb(gone.sumOf { it.size })}."
        // Incrementing the counter gives each round a new value, even after repeated removals.
        roundState.value = roundState.value + 1
    }
}
