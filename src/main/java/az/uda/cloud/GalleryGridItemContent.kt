/*
 * Renders one cell of a lazy grid from the entry at the given index: a header becomes padded
 * small-title text, and a tile becomes a Tile given its duration, selection flag and click
 * handlers. The selection set is shared mutable state that is read here and handed to both click
 * actions. indexMap and onOpen go only to the tap action.
 */
package az.uda.cloud

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class GalleryGridItemContent(
    private val items: List<Entry>,
    private val api: Api,
    private val state: GalleryState,
    private val onOpen: (Int) -> Unit,
    private val indexMap: Map<String, Int>,
    private val selected: MutableState<Set<String>>,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, since the list is read directly.
        when (val e = items[index]) {
        is Entry.Header -> Text(
            e.label,
            modifier = Modifier.padding(start = 12.dp, top = 16.dp, bottom = 6.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        is Entry.Tile -> {
            val s = e.shot
            // Duration is looked up by the local copy's uri, so a shot with no local copy is
            // looked up under a null key.
            Tile(
                s,
                api,
                state.durations[s.local?.uri],
                s.key in selected.value,
                Modifier.combinedClickable(
                    // Only shots with a cloud copy can be chosen; a tap opens or toggles.
                    onLongClick = SelectShotAction(s, selected),
                    onClick = ToggleShotAction(onOpen, indexMap, s, selected),
                ),
            )
        }
        }
    }
}
