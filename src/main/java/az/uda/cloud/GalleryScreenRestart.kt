/*
 * Keeps the arguments of one gallery screen call as a (Composer, Int) function; each invocation
 * passes them, with the given composer and flags, to restartGalleryScreen.
 */
package az.uda.cloud

import androidx.compose.runtime.Composer

class GalleryScreenRestart(
    private val api: Api,
    private val state: GalleryState,
    private val reselected: Int,
    private val onAskAccess: () -> Unit,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    override operator fun invoke(composer: Composer, flags: Int) {
        restartGalleryScreen(api, state, reselected, onAskAccess, changed, composer, flags)
    }
}
