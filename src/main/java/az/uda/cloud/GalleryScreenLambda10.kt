package az.uda.cloud

import androidx.compose.runtime.Composer

/**
 * Holds one call's arguments so that invoking it calls restartGalleryScreen again with the same
 * values and the given composer.
 */
class GalleryScreenLambda10(
    private val api: Api,
    private val state: GalleryState,
    private val index: Int,
    private val onClick: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p1 and p2 are passed through unchanged after the captured arguments.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        restartGalleryScreen(this.api, this.state, this.index, this.onClick, this.changed, p1, p2)
    }
}
