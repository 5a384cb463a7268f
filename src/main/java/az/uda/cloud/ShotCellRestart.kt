/*
 * Holds a shot cell's arguments so the composer can rerun it, and passes them with the composer
 * and flags to restartShotCell.
 */
package az.uda.cloud

import androidx.compose.runtime.Composer

class ShotCellRestart(
    private val shot: Shot,
    private val api: Api,
    private val enabled: Boolean,
    private val onDelete: () -> Unit,
    private val onOpen: (Int) -> Unit,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    override operator fun invoke(composer: Composer, flags: Int) {
        restartShotCell(shot, api, enabled, onDelete, onOpen, changed, composer, flags)
    }
}
