package az.uda.cloud

import androidx.compose.runtime.Composer

/**
 * Holds one call's arguments so that invoking it calls restartShotCell again with the same shot,
 * callbacks and flags.
 */
class GalleryScreenLambda3(
    private val shot: Shot,
    private val api: Api,
    private val enabled: Boolean,
    private val onDelete: () -> Unit,
    private val onOpen: (Int) -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p1: Composer, p2: Int) {
        restartShotCell(this.shot, this.api, this.enabled, this.onDelete, this.onOpen, this.changed, p1, p2)
    }
}
