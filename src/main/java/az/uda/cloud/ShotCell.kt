/*
 * Shows one shot full screen on black: a top row to close it and show its time in the phone's
 * zone, the picture area, a progress bar while a share runs, a scrolling row of actions and, on
 * request, a dialog that picks a term for a share link. The picture starts from Pictures.cached
 * and is then replaced by the result of BigPictureLoader. Open works from either copy. The other
 * four actions need a cloud copy and enabled. restartShotCell runs the same body again with a
 * given composer and flags.
 */
package az.uda.cloud

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Один снимок в просмотре. [enabled] — можно ли сейчас жать кнопки, [onDelete] — убрать снимок
 * в корзину облака, [onOpen] — показать снимок с этим номером (-1 закрывает просмотр).
 */
@Composable
fun ShotCell(shot: Shot, api: Api, enabled: Boolean, onDelete: () -> Unit, onOpen: (Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by shot.key, so a new shot drops the old bitmap. Starting from the cache shows an
    // already known picture at once instead of the spinner.
    var picture by remember(shot.key) { mutableStateOf<ImageBitmap?>(Pictures.cached(shot)) }
    // null while loading. Any string, even an empty one, replaces the spinner with that text.
    var failed by remember(shot.key) { mutableStateOf<String?>(null) }
    // Runs again whenever shot.key changes, cancelling the previous load.
    LaunchedEffect(shot.key) {
        runCatching { BigPictureLoader(context, api, shot).load() }
            // Nothing to show (a cloud video without a preview) ends the spinner too.
            .onSuccess { b -> if (b != null) picture = b.asImageBitmap() else failed = "" }
            .onFailure { failed = it.message() }
    }
    // null means no share is running; otherwise it holds the progress fraction. The holder itself
    // goes to shareFileAndReport, so that call works on the same state that the bar and the Share
    // button read.
    val sharing = remember { mutableStateOf<Float?>(null) }
    var linking by remember { mutableStateOf(false) }
    // The cloud copy. While it is null, Share, Link, Download and Delete stay disabled and the
    // link dialog is never composed.
    val file = shot.cloud
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onOpen(-1) }) { Text("Закрыть") }
            Text(Gallery.moment(shot.at, ZoneId.systemDefault()), color = Color.White)
        }
        Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
            // Image returns Unit, so a present picture ends the chain. The order is picture first,
            // then the failure text, then the spinner.
            picture?.let { Image(it, shot.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                ?: failed?.let { Text(it, Modifier.padding(16.dp), color = Color.White) }
                ?: CircularProgressIndicator()
        }
        sharing.value?.let { p -> LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth()) }
        // Five buttons do not fit a narrow phone: the row scrolls.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            // A phone copy is opened straight from its content URI. Only without one is the cloud
            // file handed to playFile in the background. With neither copy the tap does nothing.
            TextButton(onClick = {
                val local = shot.local
                if (local != null) play(context, Uri.parse(local.uri), shot.mime)
                else if (file != null) scope.launch { playFile(api, file, context, shot) }
            }, enabled = enabled) { Text(if (shot.isVideo) "Смотреть" else "Открыть") }
            // Setting the progress to 0 before launching disables this button at once through
            // sharing.value == null, so a second tap cannot start a second share.
            TextButton(onClick = {
                sharing.value = 0f
                scope.launch { shareFileAndReport(context, api, file!!, sharing, shot) }
            }, enabled = enabled && file != null && sharing.value == null) { Text("Поделиться") }
            TextButton(onClick = { linking = true }, enabled = enabled && file != null) { Text("Ссылка") }
            // The file!! here and in Share depends on the enabled condition, which is false while
            // file is null, so a disabled button never runs it.
            TextButton(onClick = { scope.launch { downloadFilesAndReport(context, listOf(file!!), api) } },
                enabled = enabled && file != null) { Text("Скачать") }
            TextButton(onClick = onDelete, enabled = enabled && file != null) { Text("Удалить") }
        }
    }
    if (linking && file != null) {
        // Remembered inside the if, so closing the dialog forgets the choice, the error and busy.
        // Reopening starts again at the first entry of ShareLinks.terms.
        val days = remember { mutableStateOf(ShareLinks.terms.first().first) }
        val error = remember { mutableStateOf<String?>(null) }
        // busy disables the confirm button while the request runs. ShareLinkTask receives it
        // together with the chosen term, the error holder and a callback that closes the dialog.
        val busy = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { linking = false },
            title = { Text("Ссылка на файл") },
            text = {
                Column {
                    Text("По ссылке файл можно открыть и скачать без аккаунта. На какой срок?")
                    ShareLinks.terms.forEach { (term, label) ->
                        Row(Modifier.fillMaxWidth().selectable(days.value == term) { days.value = term },
                            verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(days.value == term, onClick = { days.value = term })
                            Text(label)
                        }
                    }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch { ShareLinkTask(api, file.nodeId, days, { linking = false }, context, error, busy).run() }
                }, enabled = !busy.value) { Text("Получить ссылку") }
            },
            dismissButton = { TextButton(onClick = { linking = false }) { Text("Отмена") } },
        )
    }
}

/** Re-enters ShotCell for ShotCellRestart. */
@Suppress("UNCHECKED_CAST")
fun restartShotCell(shot: Shot, api: Api, enabled: Boolean, onDelete: () -> Unit, onOpen: (Int) -> Unit, changed: Int, composer: Composer, flags: Int) {
    // The composable lambda is cast to a function of composer and flags and called with them,
    // which runs ShotCell with the captured arguments.
    val body: @Composable () -> Unit = { ShotCell(shot, api, enabled, onDelete, onOpen) }
    (body as (Composer, Int) -> Unit)(composer, flags)
}
