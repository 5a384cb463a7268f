/*
 * Adds the shot's key to the selection, but only when the shot has a cloud copy.
 */
package az.uda.cloud

import androidx.compose.runtime.MutableState

internal class SelectShotAction(
    private val shot: Shot,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (shot.cloud != null) {
            selected.value = selected.value + shot.key
        }
    }
}
