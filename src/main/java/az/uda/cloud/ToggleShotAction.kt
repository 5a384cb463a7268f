/*
 * With nothing selected, a tap opens the shot at its index in the map, or at 0 if the key is
 * missing; otherwise it toggles the key of a shot with a cloud copy.
 */
package az.uda.cloud

import androidx.compose.runtime.MutableState

internal class ToggleShotAction(
    private val onOpen: (Int) -> Unit,
    private val keyIndex: Map<String, Int>,
    private val shot: Shot,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (selected.value.isEmpty()) {
            onOpen(keyIndex[shot.key] ?: 0)
        } else if (shot.cloud != null) {
            selected.value = if (selected.value.contains(shot.key)) selected.value - shot.key else selected.value + shot.key
        }
    }
}
