/*
 * Shows the settings page: switches for when and what the backup takes, a checklist of folders,
 * the optional self-update block and the account screen. Each switch writes straight to Choices
 * and then restarts the schedule, except the automatic switch, which applies or stops it instead.
 * The changed counter makes the switches read Choices again after each write. Folders and the
 * saved selection load once on IO; if reading the selection throws, it stays null and no folder
 * list appears. SelfUpdate checks for a release, downloads it with a progress bar and installs it,
 * and busy keeps a second request from starting meanwhile.
 */
package az.uda.cloud

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.ExperimentalTextApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** «Настройки»: what the backup takes and when, the self-update and the account. */
@OptIn(ExperimentalTextApi::class)
@Composable
internal fun SettingsPage(api: Api, signedOut: () -> Unit) {
    val context = LocalContext.current
    val choices = remember { Choices(context) }
    // Bumped on every change, so the switches read the stored choices again.
    var changed by remember { mutableIntStateOf(0) }
    val folders = remember { mutableStateOf(emptyList<Folder>()) }
    var chosen by remember { mutableStateOf<Selection?>(null) }
    LaunchedEffect(Unit) {
        folders.value = withContext(Dispatchers.IO, LoadFolders(context, folders))
        // A failure to read the selection leaves chosen null, so the folder list below stays
        // hidden.
        chosen = withContext(Dispatchers.IO) { runCatching { choices.selection }.getOrNull() }
    }
    // Each change takes effect at once: a new run with the new conditions, or no runs at all.
    fun set(change: () -> Unit) { change(); changed++; Schedule.restart(context) }

    // Reading changed here makes this block recompose after each write, so every switch shows the
    // value read back from Choices.
    changed.let {
        // The automatic switch does not go through set: on applies the schedule, off stops it, and
        // neither restarts it.
        Choice("Загружать автоматически", choices.auto) {
            choices.auto = it; changed++
            if (it) Schedule.apply(context) else Schedule.stop(context)
        }
        Choice("Только по Wi-Fi", choices.wifiOnly) { set { choices.wifiOnly = it } }
        Choice("Только во время зарядки", choices.charging) { set { choices.charging = it } }
        Choice("Предлагать убрать с телефона то, что уже в облаке", choices.move) { set { choices.move = it } }
        Choice("Фото", choices.photos) { set { choices.photos = it } }
        Choice("Видео", choices.videos) { set { choices.videos = it } }
    }
    chosen?.let { selection ->
        if (folders.value.isNotEmpty()) Text("Папки", style = MaterialTheme.typography.titleMedium)
        folders.value.forEach { folder ->
            Row(Modifier.toggleable(folder.key in selection.folders) { on ->
                val keys = if (on) selection.folders + folder.key else selection.folders - folder.key
                set { choices.folders = keys }
                // The local copy is updated too, since chosen is not read from Choices again after
                // the first load.
                chosen = selection.copy(folders = keys)
            }, verticalAlignment = Alignment.CenterVertically) {
                // onCheckedChange is null, so the row's toggleable alone handles the tap.
                Checkbox(folder.key in selection.folders, onCheckedChange = null)
                Text("${folder.name}: фото ${folder.photos}, видео ${folder.videos}")
            }
        }
    }

    // The self-update block appears only in builds with SELF_UPDATE set.
    if (BuildConfig.SELF_UPDATE) SelfUpdate()

    AccountScreen(
        api,
        onOpenPrivacy = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example/privacy")))
        },
        onSignedOut = signedOut,
    )
}

@Composable
private fun Choice(text: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row flips the switch, its text as well.
    Row(Modifier.toggleable(on, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(on, null)
    }
}

/** Looks for a newer published release, downloads it with progress and hands it to the installer. */
@Composable
private fun SelfUpdate() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val updater = remember { Updater(context) }
    var release by remember { mutableStateOf<Release?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var got by remember { mutableStateOf<Long?>(null) }
    // A damaged download keeps its own text; other failures go through message().
    fun failed(e: Throwable) = if (e is DamagedUpdate) e.message else message(e)

    Text("Обновление", style = MaterialTheme.typography.titleMedium)
    Text("Версия ${BuildConfig.VERSION_NAME}")
    val found = release
    // Until a release is found, only the check button shows; a null result means the installed
    // version is the latest.
    if (found == null) OutlinedButton(enabled = !busy, onClick = {
        busy = true; status = null
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { updater.check() } }
                .onSuccess { release = it; if (it == null) status = "Установлена последняя версия." }
                .onFailure { status = failed(it) }
            busy = false
        }
    }) { Text("Проверить обновления") }
    else {
        Text("Доступна версия ${found.versionName}, ${Parts.mb(found.size)}")
        if (found.notes.isNotBlank()) Text(found.notes)
        // The bar shows only while a download runs: got is 0 at its start and null again at its
        // end, whether it worked or not.
        got?.let { LinearProgressIndicator(progress = { fraction(it, found.size) }, Modifier.fillMaxWidth()) }
        Button(enabled = !busy, onClick = {
            busy = true; status = null; got = 0L
            scope.launch {
                // Each callback writes got, so the bar follows the bytes received; install runs
                // only when download returns without throwing.
                runCatching { withContext(Dispatchers.IO) { updater.download(found) { got = it } } }
                    .onSuccess { updater.install(it) }
                    .onFailure { status = failed(it) }
                got = null
                // busy is cleared after got, once success or failure has been handled, so the
                // button comes back for another try.
                busy = false
            }
        }) { Text("Скачать и установить") }
    }
    // The status line holds the last check's result or the last failure, and is cleared when a new
    // request starts.
    status?.let { Text(it) }
}
