package az.uda.cloud

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Nothing needs stopping when the backup screen pauses or is disposed. */
class BackupScreenPauseEffect(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on both pause and dispose; the empty body makes both do nothing.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
