/*
 * Shows how much cloud space is used and what the bin holds, and lets the user pick media or bin
 * files to purge or restore. All page state is remembered MutableState handed to top-level
 * helpers, which write their results back into it. Purging takes two steps: a helper gets asking
 * and action, and the dialog below appears once asking is set and runs the stored action only on
 * confirmation. Any change of done reloads the space figures.
 */
package az.uda.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** «Место в облаке»: empty the bin, or pick files of the media or the bin to purge or restore. */
@Composable
internal fun FreeCloudPage(api: Api) {
    val context = LocalContext.current
    val db = remember { MediaDb.get(context) }
    val scope = rememberCoroutineScope()
    // One Cleaner for the page, built with the database's removedContent as its second argument.
    // List loads, bin counting, purges and restores all receive this same instance.
    val cleaner = remember { Cleaner(api, db::removedContent) }
    val space = remember { mutableStateOf<Space?>(null) }
    val files = remember { mutableStateOf(emptyList<CloudFile>()) }
    // Which list is shown: false for photos and videos, true for the bin.
    val inTrash = remember { mutableStateOf(false) }
    // Whether the loaded list has another page, which shows the «Показать ещё» button.
    val more = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf(false) }
    // Ticked files by nodeId. The count and sum below use only the ids found in the currently
    // loaded files.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val busy = remember { mutableStateOf(false) }
    // How many of the files about to be purged are no longer on the phone. The dialog text reads
    // it.
    val lost = remember { mutableIntStateOf(0) }
    val asking = remember { mutableStateOf<String?>(null) }
    // The pending purge, kept as state so the dialog's confirm button can run it later. Null means
    // there is nothing to run.
    val action = remember { mutableStateOf<(() -> Freed)?>(null) }
    // Loads the current list from its first page. «Показать ещё» calls the same helper with reset
    // = false to add the next page.
    val reload = { loadFreeSpace(scope, loading, error, cleaner, inTrash, files, more, reset = true) }

    // The space again after every outcome.
    LaunchedEffect(done.value) { space.value = withContext(Dispatchers.IO) { loadSpace(api) } }

    // The figures appear only after the first load. The «свободно» part is left out when free is
    // null.
    space.value?.let { s ->
        Text("Занято в облаке: ${Parts.mb(s.used)}" + (s.free?.let { ", свободно ${Parts.mb(it)}" } ?: ""))
        Text("В корзине: ${fileCount(s.trashCount)}, ${Parts.mb(s.trashBytes)}")
        // Offered only while the bin holds something. The tap first counts what would be lost and
        // then asks; nothing is deleted yet.
        if (s.trashCount > 0) Button(
            enabled = !busy.value,
            onClick = { scope.launch { countTrashLost(db, cleaner, s.trashCount, lost, space, asking, action, error) } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Очистить корзину") }
    }
    done.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    // No list is loaded until the first tap turns picking on and loads page one.
    if (!picking.value) {
        OutlinedButton(onClick = { picking.value = true; reload() }, Modifier.fillMaxWidth()) {
            Text("Выбрать файлы")
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Two chips switch the list: false is the media, true is the bin.
            listOf(false to "Фото и видео", true to "Корзина").forEach { (trash, label) ->
                SortChip(inTrash.value == trash, label) {
                    // Tapping the active chip does nothing. Switching clears the ticks and the
                    // list before reloading, so ids from one list are not carried into the other.
                    if (inTrash.value != trash) {
                        inTrash.value = trash; selected.value = emptySet(); files.value = emptyList(); reload()
                    }
                }
            }
        }
        // Only loaded files count. For example, with three ids ticked and two of them in this
        // list, the line reads «Выбрано: 2 …».
        val chosen = files.value.filter { it.nodeId in selected.value }
        if (chosen.isNotEmpty()) {
            Text("Выбрано: ${fileCount(chosen.size)}, ${Parts.mb(chosen.sumOf { it.size })}")
            // Builds the question for the chosen files through FreeSpaceAskJob. The purge itself
            // waits for the dialog.
            Button(
                enabled = !busy.value,
                onClick = { scope.launch { FreeSpaceAskJob(chosen, db, lost, asking, cleaner, action)() } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Удалить навсегда") }
            // Restoring is offered only in the bin. busy is set before the launch, so both buttons
            // turn off at once, and the job receives busy to clear it.
            if (inTrash.value) OutlinedButton(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    scope.launch {
                        FreeSpaceRestoreAllJob(chosen, api, done, selected, scope, loading, error,
                            cleaner, inTrash, files, more, busy)()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Вернуть в галерею") }
        }
        // Every loaded file is composed in this Column rather than lazily, so the list grows with
        // each further page.
        files.value.forEach { file ->
            // The whole row picks the file, its name as well as the box.
            Row(Modifier.toggleable(file.nodeId in selected.value) {
                selected.value = if (it) selected.value + file.nodeId else selected.value - file.nodeId
            }, verticalAlignment = Alignment.CenterVertically) {
                // With onCheckedChange null, the box only shows the state. The row's toggleable
                // takes the tap, so one tap is not handled twice.
                Checkbox(checked = file.nodeId in selected.value, onCheckedChange = null)
                Column(Modifier.weight(1f)) {
                    Text(file.name)
                    Text(Parts.mb(file.size), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // A spinner shows while loading. The empty text shows only once loading has finished with
        // no files. Otherwise the next-page button appears when more is true.
        if (loading.value) CircularProgressIndicator()
        else if (files.value.isEmpty()) Text(if (inTrash.value) "Корзина пуста." else "В облаке нет файлов.")
        else if (more.value) TextButton(onClick = {
            loadFreeSpace(scope, loading, error, cleaner, inTrash, files, more, reset = false)
        }) { Text("Показать ещё") }
    }

    // The dialog shows whenever asking holds text. Dismissing clears both asking and action, so an
    // old action cannot run later.
    asking.value?.let { what ->
        val dismiss = { asking.value = null; action.value = null }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Удалить навсегда?") },
            text = {
                Text("$what. Вернуть их будет нельзя." + if (lost.intValue > 0)
                    " Из них ${fileCount(lost.intValue)} уже нет на телефоне — они пропадут совсем." else "")
            },
            confirmButton = {
                TextButton(onClick = {
                    val run = action.value
                    dismiss()
                    if (run != null) {
                        // run was read before dismiss() cleared action. busy turns the buttons off
                        // for the whole cleanup.
                        busy.value = true
                        // Resetting done first makes the coming outcome a change even if its text
                        // repeats the last one, so the space is reloaded.
                        done.value = null
                        scope.launch {
                            // The cleanup also gets picking and selected, so it can reset the
                            // picking view and the ticks after the purge.
                            freeSpaceCleanup(run, context, done, picking, selected, scope, loading, error,
                                cleaner, inTrash, files, more, busy)
                        }
                    }
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Отмена") } },
        )
    }
}
