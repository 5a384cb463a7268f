/*
 * Loads the receiver list, caches it in the store and prefetches a ticket for each receiver, then
 * picks the chosen receiver and checks every receiver's LAN reachability in parallel. If the fetch
 * fails, receivers keeps its old value and serverError is set.
 */
package az.uda.cloud

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun loadTransferScreen(
    api: Api,
    store: TransferStore,
    receivers: MutableState<List<Receiver>>,
    serverError: MutableState<Boolean>,
    context: Context,
    chosen: MutableState<String?>,
    online: MutableState<Map<String, Boolean>>,
) {
    runCatching { Transfer.receivers(api) }
        .onSuccess { list ->
            store.receivers = list
            receivers.value = list
            serverError.value = false
            // Заранее запрашиваем тикеты для каждого приёмника, ошибки игнорируем
            list.forEach { runCatching { Transfer.ticket(context, api, store, it) } }
        }
        .onFailure { serverError.value = true }
    // Выбранного приёмника нет в списке (или он не выбран) – выбираем первый доступный
    chosen.value = chosen.value?.takeIf { id -> receivers.value.any { it.id == id } }
        ?: receivers.value.firstOrNull()?.id
    // Cleared before probing so no stale status shows while the checks run.
    online.value = emptyMap()
    // Проверяем доступность приёмников параллельно
    online.value = coroutineScope {
        // Maps each id to whether LanReceiver.find returned non-null; an empty receiver list gives
        // an empty map.
        receivers.value.map { r ->
            async { r.id to (LanReceiver.find(r) != null) }
        }.awaitAll().toMap()
    }
}
