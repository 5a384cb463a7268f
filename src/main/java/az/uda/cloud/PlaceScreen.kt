/*
 * Draws the Place tab. Page puts a back arrow and a title above PageContent, which picks one of
 * four bodies by the Page value. MAIN shows either the Wi-Fi transfer screen or the cloud backup:
 * its space, current step, counts and journal, with buttons to the other pages. MainPage loads the
 * cloud space on entry and again on every resume. It reloads counts, journal, the enqueued flag
 * and the phone-only count whenever round changes or the run in Live.now moves to another step.
 * The run's step drives both the progress bars and whether the screen stays on.
 */
package az.uda.cloud

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The PLACE tab: [page] under its title, scrolled by [scrollState]. [onOpen] opens another page,
 * [onBack] goes back to MAIN, [onSignedOut] is called once the account is signed out or gone.
 */
@Composable
fun Page(
    api: Api, scrollState: ScrollState, page: Page,
    onOpen: (Page) -> Unit, onBack: () -> Unit, onSignedOut: () -> Unit,
) {
    // System back goes to MAIN only when off the main page; on MAIN it is left to the activity.
    BackHandler(enabled = page != Page.MAIN, onBack = onBack)
    // The shared scroll state returns to the top on each page change, so a new page never opens
    // partway down.
    LaunchedEffect(page) { scrollState.scrollTo(0) }
    Column(
        Modifier.fillMaxSize().verticalScroll(scrollState).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // There is no arrow on MAIN, matching the back handler above.
            if (page != Page.MAIN) IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
            }
            Text(page.title, style = MaterialTheme.typography.headlineSmall)
        }
        PageContent(api, scrollState, page, onOpen, onBack, onSignedOut)
    }
}

/** The body of one Place page; the parameters mean what they mean for [Page]. */
@Composable
fun PageContent(
    api: Api, scrollState: ScrollState, page: Page,
    onOpen: (Page) -> Unit, onBack: () -> Unit, onSignedOut: () -> Unit,
) {
    when (page) {
        Page.MAIN -> MainPage(api, onOpen)
        Page.SETTINGS -> SettingsPage(api, onSignedOut)
        Page.FREE_CLOUD -> FreeCloudPage(api)
        Page.FREE_PHONE -> FreePhonePage(api)
    }
}

@Suppress("UNCHECKED_CAST")
fun restartPage(
    api: Api, scrollState: ScrollState, page: Page, onOpen: (Page) -> Unit,
    onBack: () -> Unit, onSignedOut: () -> Unit, changed: Int, composer: Composer, flags: Int,
) {
    val body: @Composable () -> Unit = { Page(api, scrollState, page, onOpen, onBack, onSignedOut) }
    (body as (Composer, Int) -> Unit)(composer, flags)
}

@Suppress("UNCHECKED_CAST")
fun restartPageContent(
    api: Api, scrollState: ScrollState, page: Page, onOpen: (Page) -> Unit,
    onBack: () -> Unit, onSignedOut: () -> Unit, changed: Int, composer: Composer, flags: Int,
) {
    val body: @Composable () -> Unit = { PageContent(api, scrollState, page, onOpen, onBack, onSignedOut) }
    (body as (Composer, Int) -> Unit)(composer, flags)
}

/** «Место»: the cloud backup (or the Wi-Fi transfer), its progress, counts and journal. */
@Composable
private fun MainPage(api: Api, go: (Page) -> Unit) {
    val context = LocalContext.current
    val db = remember { MediaDb.get(context) }
    val scope = rememberCoroutineScope()
    val store = remember { TransferStore(context) }
    // The mode is read once from the store and written back on each switch, so it outlasts leaving
    // the page.
    var wifi by remember { mutableStateOf(store.wifiMode) }
    ModeSwitch(wifi) { wifi = it; store.wifiMode = it }
    // In Wi-Fi mode the backup part below is never composed, and its remembered state starts fresh
    // when the user switches back.
    if (wifi) {
        TransferScreen(api)
        return
    }
    var space by remember { mutableStateOf<Space?>(null) }
    var counts by remember { mutableStateOf<Counts?>(null) }
    var journal by remember { mutableStateOf(emptyList<Pair<Long, String>>()) }
    var enqueued by remember { mutableStateOf(false) }
    var leftPhone by remember { mutableIntStateOf(0) }
    // Bumped on each resume, after «Загрузить сейчас» and after a retry; each bump reruns the
    // reload effect below.
    var round by remember { mutableIntStateOf(0) }
    val now by Live.now.collectAsState()

    LaunchedEffect(Unit) { space = withContext(Dispatchers.IO) { BackupSpaceLoader(api)() } }
    LifecycleResumeEffect(Unit) {
        // Space is fetched again on every resume, on IO, so the figure follows changes made while
        // the screen was away.
        scope.launch { space = withContext(Dispatchers.IO) { BackupSpaceReloader(api)() } }
        round++
        BackupScreenPauseEffect(this)
    }
    // Counts and journal again on resume, on a retry and whenever the run moves to another step.
    LaunchedEffect(round, now::class, (now as? Now.Sending)?.name) {
        // The effect's keys are the step's class and, while sending, the file's name. So Sending
        // a.jpg → Sending b.jpg reloads, but 10% → 20% of a.jpg does not. A failure in one load
        // skips the loads after it, which keep their old values.
        runCatching {
            counts = withContext(Dispatchers.IO, LoadCounts(db))
            journal = withContext(Dispatchers.IO, JournalOf(db))
            enqueued = withContext(Dispatchers.IO, IsUdaRunEnqueued(context))
            leftPhone = withContext(Dispatchers.IO) { PhoneCountTask(db)() }
        }
    }

    // With a limit this shows used of limit and a bar; without one only the used amount shows.
    // Null space shows the unavailable line.
    space?.let { s ->
        Text(if (s.limit != null) "Занято ${Parts.mb(s.used)} из ${Parts.mb(s.limit)}" else "Занято ${Parts.mb(s.used)}")
        if (s.limit != null) LinearProgressIndicator(progress = { fraction(s.used, s.limit) }, Modifier.fillMaxWidth())
    } ?: Text("Облако сейчас недоступно.")

    when (val n = now) {
        // When idle, text appears only if a run is enqueued; otherwise this step shows nothing.
        Now.Idle -> if (enqueued) Text("Загрузка ждёт подходящих условий (сеть, зарядка).")
        // Scanning and Verifying have no known share, so their bar runs without a value.
        Now.Scanning -> StepProgress("Ищу новые фото и видео…", null)
        is Now.Hashing -> StepProgress("Проверяю ${n.name}", fraction(n.done, n.total))
        is Now.Sending -> StepProgress("Загружаю ${n.name}", fraction(n.done, n.total))
        is Now.Verifying -> StepProgress("Облако проверяет ${n.name}", null)
    }
    // While any step runs the screen stays on; the manual start button appears only when idle, and
    // it bumps round after the restart.
    if (now != Now.Idle) KeepScreenOn()
    else OutlinedButton(onClick = { scope.launch { runWork { Schedule.restart(context) }; round++ } }) { Text("Загрузить сейчас") }

    counts?.let { c ->
        Text("В облаке: ${c.verified} из ${c.all} (${Parts.mb(c.verifiedBytes)} из ${Parts.mb(c.allBytes)})")
        // Pending and verifying files are shown together as one count.
        if (c.pending + c.verifying > 0) Text("Ждут загрузки или проверки: ${fileCount(c.pending + c.verifying)}")
        if (c.noSpace > 0) Text("Не хватило места в облаке: ${fileCount(c.noSpace)}", color = MaterialTheme.colorScheme.error)
        if (c.failed > 0) {
            Text("Не загрузилось: ${fileCount(c.failed)}", color = MaterialTheme.colorScheme.error)
            // round is bumped after the retry, so the counts reload and the failed line updates.
            OutlinedButton(onClick = { scope.launch { BackupRetryTask(context, db)(); round++ } }) { Text("Повторить") }
        }
    }
    if (leftPhone > 0) Text("Только в облаке (убрано с телефона): ${fileCount(leftPhone)}")

    Button(onClick = { go(Page.FREE_CLOUD) }, Modifier.fillMaxWidth()) { Text(Page.FREE_CLOUD.title) }
    Button(onClick = { go(Page.FREE_PHONE) }, Modifier.fillMaxWidth()) { Text(Page.FREE_PHONE.title) }
    OutlinedButton(onClick = { go(Page.SETTINGS) }, Modifier.fillMaxWidth()) { Text(Page.SETTINGS.title) }

    if (journal.isNotEmpty()) {
        Text("Журнал", style = MaterialTheme.typography.titleMedium)
        // Remembered, so the short date-and-time format is built once per composition of the
        // journal.
        val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
        // At most the first 50 entries are shown, each as its time and text.
        journal.take(50).forEach { (at, text) ->
            Text("${format.format(Date(at))}  $text", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A step of the run with its share done, or a running bar when the share is unknown. */
@Composable
private fun StepProgress(text: String, done: Float?) {
    // A null share selects the running bar, and a value selects the filling one; the call sites
    // pass values already clamped by fraction.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text)
        if (done == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        else LinearProgressIndicator(progress = { done }, Modifier.fillMaxWidth())
    }
}
