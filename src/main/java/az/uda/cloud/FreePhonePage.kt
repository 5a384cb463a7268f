/*
 * Finds phone files whose cloud copies are verified and unchanged, then asks the system to move
 * them to the phone's trash. A PhoneCleaner built from four finders does the check on the IO
 * dispatcher. The check runs for each new round, or once when the move notice opens the app, and
 * its result fills found. Removal goes through a system sheet. Its OK result runs the follow-up
 * for the batch that was asked and leads to a new round.
 */
package az.uda.cloud

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * «Место на телефоне»: finds the files safe to remove (in the cloud, verified, unchanged) and
 * moves them to the phone's trash through the system sheet.
 */
@Composable
internal fun FreePhonePage(api: Api) {
    val context = LocalContext.current
    val db = remember { MediaDb.get(context) }
    val scope = rememberCoroutineScope()
    // The finder chain is built once per page. Its Cleaner gets an empty callback.
    val cleaner = remember {
        val library = Library(context)
        PhoneCleaner(FinderAllInCloud(Cleaner(api) {}), FinderVerifiedRows(db), FinderOnPhone(library), FinderOpen(library))
    }
    // The running check's position as (index, total), for the progress line.
    val checked = remember { mutableStateOf(0 to 0) }
    val done = remember { mutableStateOf("") }
    // Each increment reruns the check through the second effect.
    val round = remember { mutableIntStateOf(0) }
    var found by remember { mutableStateOf<List<MediaItem>?>(null) }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // What the open system sheet was asked to remove, and whether the move notice asked for it.
    var asked by remember { mutableStateOf(emptyList<MediaItem>()) }
    var fromNotice by remember { mutableStateOf(false) }
    // True when the move notice opened the app. The first effect resets it to false after handling
    // it.
    val moveAsked by Live.moveAsked.collectAsState()

    // asked is read when the result arrives. Any result other than RESULT_OK, such as the user
    // cancelling, changes nothing.
    val sheet = rememberLauncherForActivityResult(StartIntentSenderForResult()) { result ->
        val gone = asked
        if (result.resultCode == Activity.RESULT_OK) scope.launch {
            runCatching {
                // The notice path clears leftovers and bumps round itself. The button path hands
                // round to FreePhoneRemovalJob.
                if (fromNotice) { ClearLeftovers(context, db, gone)(this); round.intValue++ }
                else FreePhoneRemovalJob(db, gone, done, round)()
            }.onFailure { error = message(it) }
        }
    }
    // Only the first PHONE_BATCH items go into one request. A longer list leaves the rest for a
    // later check.
    fun ask(items: List<MediaItem>, notice: Boolean) {
        runCatching { PhoneTrash.request(context, items.take(PHONE_BATCH)) }
            .onSuccess {
                // asked and fromNotice are set only once the request exists, right before the
                // launch, so the result callback sees the batch that was actually asked.
                asked = items.take(PHONE_BATCH); fromNotice = notice
                sheet.launch(IntentSenderRequest.Builder(it).build())
            }
            .onFailure { error = message(it) }
    }

    LaunchedEffect(moveAsked) {
        if (!moveAsked || !PhoneTrash.supported) return@LaunchedEffect
        // The move notice opened the app: the same check, then straight to the system sheet.
        error = null
        checking = true
        // SafeToRemoveOrNull yields null when the check fails, which becomes the error text below.
        val items = withContext(Dispatchers.IO, SafeToRemoveOrNull(cleaner))
        found = items
        checking = false
        when {
            items == null -> error = "Не удалось проверить файлы, попробуйте позже."
            // The notice found nothing to remove, so its notification is cleared instead of
            // opening a sheet.
            items.isEmpty() -> Notices.clearMove(context)
            else -> ask(items, notice = true)
        }
        // Reset after handling, so this effect idles until the notice sets the flag again.
        Live.moveAsked.value = false
    }
    LaunchedEffect(round.intValue) {
        // While the notice flow runs, its own check is the only one. Without the trash feature, no
        // check runs at all.
        if (Live.moveAsked.value || !PhoneTrash.supported) return@LaunchedEffect
        error = null
        checking = true
        // A failure shows as error and leaves found as it was.
        runCatching { withContext(Dispatchers.IO) { SafeRemovalTask(cleaner, checked)() } }
            .onSuccess { found = it }.onFailure { error = message(it) }
        checking = false
    }

    // Only the message shows below Android 11. Both effects have already returned early.
    if (!PhoneTrash.supported) {
        Text("Убирать файлы с телефона можно на Android 11 и новее.")
        return
    }
    if (done.value.isNotEmpty()) Text(done.value, color = MaterialTheme.colorScheme.primary)
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // A total of 0 means candidates are still being gathered. With i = 4 and n = 10, the line
    // reads «Проверяю файлы: 5 из 10».
    if (checking) {
        val (i, n) = checked.value
        Text(if (n > 0) "Проверяю файлы: ${i + 1} из $n" else "Ищу файлы, которые уже есть в облаке…")
        LinearProgressIndicator(progress = { fraction(i, n) }, Modifier.fillMaxWidth())
        return
    }
    // Null means no check has finished yet, so nothing more is shown.
    val items = found ?: return
    if (items.isEmpty()) {
        Text("Убирать нечего: всё, что есть в облаке, уже убрано, или ещё не проверено облаком.")
        return
    }
    Text("Можно убрать с телефона: ${fileCount(items.size)}, ${Parts.mb(items.sumOf { it.size })}. " +
        "Они есть в облаке и проверены; система попросит подтвердить.")
    Button(onClick = { ask(items, notice = false) }, Modifier.fillMaxWidth()) { Text("Убрать в корзину телефона") }
    // From Android 12, while PhoneTrash.noQuestions is false, this links to the system setting
    // that lets the app manage media.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PhoneTrash.noQuestions(context)) {
        TextButton(onClick = {
            context.startActivity(Intent(Settings.ACTION_REQUEST_MANAGE_MEDIA, Uri.parse("package:${context.packageName}")))
        }) { Text("Разрешить убирать без вопросов") }
    }
}
