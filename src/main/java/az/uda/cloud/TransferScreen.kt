/*
 * Two composables live here: a chip pair that reports a cloud-or-Wi-Fi choice to its caller, and a
 * screen for sending picked files over Wi-Fi to a chosen receiver. The screen keeps local Compose
 * state for receivers, their online flags, the chosen id, picked URIs, a server-error flag and a
 * reload counter. A LaunchedEffect keyed on that counter passes the state holders to
 * loadTransferScreen on the IO dispatcher. The Sending value collected from Transfer.now decides
 * which controls are enabled, which status and progress are shown, whether the screen stays on,
 * and when the history is reread. Picking files calls Transfer.clear, and the Send button calls
 * Transfer.send.
 */
package az.uda.cloud

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Переключатель «облако / Wi-Fi» — пара чипов. */
@Composable
fun ModeSwitch(
    wifi: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The chips hold no state: the highlight comes only from wifi, and each chip reports its own
    // fixed value, so the caller must store the new value and pass it back for the selection to
    // move. Tapping the chip that is already selected still calls onChange with the same value.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = !wifi,
            onClick = { onChange(false) },
            label = { Text("Облако") },
            leadingIcon = { Icon(AppIcons.cloud, null) },
        )
        FilterChip(
            selected = wifi,
            onClick = { onChange(true) },
            label = { Text("Wi-Fi") },
            leadingIcon = { Icon(AppIcons.transfer, null) },
        )
    }
}

/**
 * Экран «Передача по Wi-Fi»: выбор компьютера и файлов, статус онлайн,
 * прогресс и журнал отправленного.
 */
@Composable
fun TransferScreen(api: Api) {
    val context = LocalContext.current
    val store = remember { TransferStore(context) }
    // These holders are kept as MutableState objects, not only as delegates, so they can be handed
    // to loadTransferScreen. The list starts from store.receivers, so it shows before the load
    // finishes.
    val receiversState = remember { mutableStateOf(store.receivers) }
    val receivers by receiversState
    // An empty map means no check has returned yet. A receiver missing from the map shows as
    // "проверяю…".
    val onlineState = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val online by onlineState
    // The first stored receiver is selected by default. With no receivers the id is null, which
    // keeps the Send button disabled.
    val chosenState = remember { mutableStateOf(store.receivers.firstOrNull()?.id) }
    var chosen by chosenState
    var picked by remember { mutableStateOf<List<Uri>>(emptyList()) }
    val serverErrorState = remember { mutableStateOf(false) }
    val serverError by serverErrorState
    // round is used only as the LaunchedEffect key, so incrementing it is what starts a new load.
    var round by remember { mutableStateOf(0) }
    val sending by Transfer.now.collectAsState()

    // Only the four in-flight states count as busy. Idle, Done and Failed re-enable the pickers,
    // the receiver rows and the recheck button, and they bring the Send button back.
    val busy = sending is Sending.Preparing || sending is Sending.Connecting ||
        sending is Sending.Waiting || sending is Sending.Progress

    val view = LocalView.current
    // Экран не гаснет, пока идёт отправка.
    DisposableEffect(busy) {
        // onDispose runs before each rerun and when the screen leaves composition, so the flag is
        // cleared even if the user leaves in the middle of a send.
        view.keepScreenOn = busy
        onDispose { view.keepScreenOn = false }
    }

    // Список компьютеров и их онлайн; заново — при каждой смене round.
    LaunchedEffect(round) {
        // When round changes, Compose cancels the previous load coroutine before it starts the new
        // one.
        withContext(Dispatchers.IO) {
            loadTransferScreen(api, store, receiversState, serverErrorState, context, chosenState, onlineState)
        }
    }

    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { if (it.isNotEmpty()) { picked = it; Transfer.clear() } }
    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { if (it.isNotEmpty()) { picked = it; Transfer.clear() } }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(AppIcons.transfer, null, modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.primary)
        Text("Передача по Wi-Fi", style = MaterialTheme.typography.headlineSmall)
    }
    Card(colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.secondaryContainer
    )) {
        Text(
            "Файлы уходят напрямую на компьютер в той же сети Wi-Fi, без облака.",
            modifier = Modifier.padding(12.dp),
        )
    }
    Text("Компьютер",
        style = MaterialTheme.typography.titleSmall)

    // At most one of these two messages shows. An error with an empty list gives the connection
    // text. An empty list with no error gives setup instructions. A non-empty list shows neither,
    // even after an error.
    if (serverError && receivers.isEmpty()) {
        Text("Нет связи с сервером, список компьютеров не получен.",
            color = MaterialTheme.colorScheme.error)
    }
    if (receivers.isEmpty() && !serverError) {
        Text(
            "Компьютеров пока нет. Установите на компьютер программу " +
                "UDA Cloud для Windows, войдите в неё тем же аккаунтом " +
                "и включите «Передача по Wi-Fi» → «Принимать файлы " +
                "с телефона»."
        )
    }

    // The whole row takes the tap, because the RadioButton has onClick = null. Rows are disabled
    // while busy, so the target cannot change during a send.
    receivers.forEach { r ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !busy) { chosen = r.id },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = chosen == r.id,
                onClick = null,
                modifier = Modifier.padding(12.dp),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(r.name)
                Text(
                    when (online[r.id]) {
                        true -> "в сети"
                        false -> "не в сети"
                        null -> "проверяю…"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (online[r.id] == true) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
    }

    // Список есть, но ни один из проверенных компьютеров не ответил.
    if (receivers.isNotEmpty() && online.isNotEmpty()
        && online.values.none { it }) {
        // For example, {a=false, b=false} shows this hint, and so does {a=false} while b is still
        // unchecked. {a=true, b=false} does not, and an empty map does not either.
        Text(
            "Ни один компьютер не отвечает. Телефон и компьютер " +
                "должны быть в одной сети Wi-Fi, а в программе " +
                "включено «Принимать файлы с телефона». В гостевой " +
                "или общественной сети устройства часто не видят " +
                "друг друга. Если Windows считает сеть общедоступной, " +
                "сделайте её частной и разрешите программу в частных " +
                "сетях.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Повторная проверка списка компьютеров и их онлайна.
    OutlinedButton(
        onClick = { round++ },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) { Text("Проверить снова") }

    Text("Что отправить", style = MaterialTheme.typography.titleSmall)

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        OutlinedButton(
            onClick = {
                pickMedia.launch(PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            },
            modifier = Modifier.weight(1f),
            enabled = !busy,
        ) { Text("Фото / видео") }
        OutlinedButton(
            onClick = { pickFiles.launch(arrayOf("*/*")) },
            modifier = Modifier.weight(1f),
            enabled = !busy,
        ) { Text("Файлы") }
    }

    if (picked.isNotEmpty()) {
        Text("Выбрано: ${fileCount(picked.size)}")
    }

    // The chosen id is matched against the current list. If a reload drops that receiver, target
    // becomes null, and the button shows plain "Отправить" and stays disabled.
    val target = receivers.firstOrNull { it.id == chosen }
    if (!busy) {
        // While busy, this button is hidden and the cancel button below takes its place. The null
        // check inside onClick is needed because target is nullable, even though enabled already
        // requires it.
        Button(
            onClick = { if (target != null) Transfer.send(context, api, target, picked) },
            enabled = target != null && picked.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (target == null) "Отправить"
                else "Отправить на «${target.name}»"
            )
        }
    }

    // The when covers every Sending case. Idle adds nothing, so the area under the Send button
    // stays empty before the first send.
    when (val s = sending) {
        Sending.Idle -> Unit
        is Sending.Preparing -> {
            Text("Готовлю файлы: ${s.done} из ${s.total}")
            LinearProgressIndicator(
                progress = { fraction(s.done, s.total) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Connecting and Waiting have no byte counts, so their bars show indeterminate progress.
        Sending.Connecting -> {
            Text("Подключаюсь к компьютеру…")
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Sending.Waiting -> {
            Text("Подтвердите на компьютере: «Принять файлы?». " +
                "Так бывает только в первый раз для этого телефона.")
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is Sending.Progress -> {
            Text("${s.index} из ${s.count}: ${s.name}",
                style = MaterialTheme.typography.titleSmall)
            Text("Отправлено ${Parts.mb(s.sentBytes)} из ${Parts.mb(s.totalBytes)}")
            LinearProgressIndicator(
                progress = { fraction(s.sentBytes, s.totalBytes) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        is Sending.Done -> Text(
            "Готово: ${fileCount(s.count)}, ${Parts.mb(s.bytes)} на компьютере " +
                "«${s.computer}», в папке «Загрузки\\С телефона». " +
                "В облако они не попали.",
            color = MaterialTheme.colorScheme.primary,
        )
        is Sending.Failed -> Text(s.message,
            color = MaterialTheme.colorScheme.error)
    }

    // Cancel is offered only in the same four busy states that hide the Send button.
    if (busy) {
        OutlinedButton(onClick = { Transfer.cancel() },
            modifier = Modifier.fillMaxWidth()) { Text("Отменить") }
    }

    // История перечитывается при каждой смене состояния отправки.
    val history = remember(sending) { store.history }
    if (history.isNotEmpty()) {
        Text("Отправлено раньше",
            style = MaterialTheme.typography.titleSmall)
        // Only the first ten entries are shown. The destructuring relies on the entry's component
        // order being time, description, computer. Times are formatted in the device's current
        // zone.
        history.take(10).forEach { (at, what, computer) ->
            Text("${Gallery.moment(at, ZoneId.systemDefault())}: " +
                "$what → $computer",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
