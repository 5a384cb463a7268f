/*
 * Shows the gallery as a grid of day headers and shot tiles from GalleryState. Once a tile is
 * opened, it shows a full-screen pager over the same shots instead. The state is refreshed on
 * resume and on each reselection. The user can pick cloud shots to download or trash, and is
 * offered to ask for photo access while it is not whole. restartGalleryScreen wraps a
 * GalleryScreen call in a composable lambda and invokes it with the composer and flags it is
 * given.
 */
package az.uda.cloud

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch

/**
 * Лента «Галерея». [reselected] растёт при повторном нажатии на вкладку и после ответа на запрос
 * доступа: лента перечитывается вместе с облаком и листается к началу. [onAskAccess] просит доступ к фото.
 */
@Composable
fun GalleryScreen(api: Api, state: GalleryState, reselected: Int, onAskAccess: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val grid = rememberLazyGridState()
    // Keys of the ticked shots.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    // True while a trash request runs. It disables the viewer's delete and the bulk buttons.
    val busy = remember { mutableStateOf(false) }
    // Which shot the viewer shows; -1 while it is closed.
    var open by remember { mutableIntStateOf(-1) }
    // One lambda shared by every tile and page, to open the viewer at a shot index.
    val onOpen: (Int) -> Unit = { open = it }

    // The grid waits for its first layout before it scrolls, so the refresh goes first.
    LaunchedEffect(reselected) { if (reselected > 0) { state.refresh(true); grid.scrollToItem(0) } }
    // On each resume, the state is refreshed, with refresh(true) only when cloudAge is above
    // 60_000. With cloudAge 45_000, refresh(false) runs. The job is cancelled on pause.
    LifecycleResumeEffect(Unit) {
        val job = scope.launch { state.refresh(state.cloudAge > 60_000) }
        onPauseOrDispose { job.cancel() }
    }

    val entries = state.entries
    // Only tiles, in grid order. The viewer pages over this list, not over state.shots.
    val shots = remember(entries) { entries.mapNotNull { (it as? Entry.Tile)?.shot } }
    // Maps a shot key to its index in shots, so a tile can open the viewer at the right page.
    val indexMap = remember(shots) { shots.withIndex().associate { it.value.key to it.index } }

    // The viewer shows only for a valid index. -1, or an index past a shrunken list, falls back to
    // the grid.
    if (open in shots.indices) {
        // Back closes the viewer instead of leaving the screen.
        BackHandler { open = -1 }
        // Starts at the opened page. The effect below follows later changes of open.
        val pager = rememberPagerState(open) { shots.size }
        LaunchedEffect(open) { pager.scrollToPage(open) }
        // Pages are keyed by shot key, so they keep their identity when shots change.
        HorizontalPager(pager, Modifier.fillMaxSize(), key = { shots[it].key }) { page ->
            val shot = shots[page]
            // Delete works only for shots with a cloud copy. busy stays on until the trash call
            // returns.
            ShotCell(shot, api, !busy.value, onDelete = {
                val id = shot.cloud?.nodeId ?: return@ShotCell
                busy.value = true
                scope.launch { trashFileAndReport(api, id, state, context); busy.value = false }
            }, onOpen = onOpen)
        }
        // The grid is skipped while the viewer is open. Its remembered grid state keeps the scroll
        // position for the return.
        return
    }

    Column(Modifier.fillMaxSize()) {
        // The card shows while Access.whole is false, that is, while any of the needed permissions
        // is missing.
        if (!Access.whole(context)) Card(Modifier.fillMaxWidth().padding(8.dp)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Показано только то, что уже в облаке. Чтобы видеть и сохранять фото с телефона, дайте доступ к фото и видео.")
                Button(onClick = onAskAccess) { Text("Дать доступ") }
            }
        }
        state.error?.let { Text(it, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error) }
        if (selected.value.isNotEmpty()) {
            // Only ticked shots that have a cloud copy count. A ticked phone-only shot is neither
            // downloaded nor trashed here.
            val chosen = state.shots.orEmpty().filter { it.key in selected.value && it.cloud != null }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Выбрано: ${chosen.size}", Modifier.weight(1f))
                // The download runs in the screen's scope, and the ticks clear at once.
                TextButton(onClick = {
                    scope.launch { downloadFilesAndReport(context, chosen.map { it.cloud!! }, api) }
                    selected.value = emptySet()
                }, enabled = !busy.value) { Text("Скачать") }
                // busy is set before the launch. deleteChosen receives selected and busy to reset
                // them when it ends.
                TextButton(onClick = {
                    busy.value = true
                    scope.launch { deleteChosen(state, context, chosen, api, selected, busy) }
                }, enabled = !busy.value) { Text("В корзину") }
                TextButton(onClick = { selected.value = emptySet() }) { Text("Отмена") }
            }
        }
        when {
            // Null shots means nothing is loaded yet, so a spinner shows in place of the grid.
            state.shots == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            entries.isEmpty() -> Text("Здесь пока пусто: снимки появятся, когда попадут в облако.", Modifier.padding(16.dp))
            else -> {
                val content = GalleryGridItemContent(entries, api, state, onOpen, indexMap, selected)
                // Columns adapt to the width, each at least 104 dp wide.
                LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.fillMaxSize(), grid) {
                    // Headers span the whole line and tiles one cell. Header keys start with "day
                    // ", while tiles use the shot key.
                    items(
                        entries.size,
                        key = GalleryItemKey({ _, e -> if (e is Entry.Header) "day ${e.day}" else (e as Entry.Tile).shot.key }, entries),
                        span = GalleryItemSpan({ _, e -> GridItemSpan(if (e is Entry.Header) maxLineSpan else 1) }, entries),
                        contentType = GalleryItemContentType(entries),
                    ) { content(this, it) }
                }
            }
        }
    }
}

/** Re-enters GalleryScreen for GalleryScreenRestart. */
@Suppress("UNCHECKED_CAST")
fun restartGalleryScreen(api: Api, state: GalleryState, reselected: Int, onAskAccess: () -> Unit, changed: Int, composer: Composer, flags: Int) {
    // The composable body is invoked directly with the given composer and flags.
    val body: @Composable () -> Unit = { GalleryScreen(api, state, reselected, onAskAccess) }
    (body as (Composer, Int) -> Unit)(composer, flags)
}
