package az.uda.cloud

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * What the queue is doing right now, as a StateFlow the screen can observe.
 */
object Live {
    /**
     * Starts Idle. StateFlow drops a value equal to the current one, so observers see only
     * changes.
     */
    private val state = MutableStateFlow<Now>(Now.Idle)
    /**
     * Read-only view, so only set writes.
     */
    val now: StateFlow<Now> = state.asStateFlow()

    /** Set when a move has been asked for. */
    val moveAsked = MutableStateFlow(false)

    fun set(n: Now) {
        state.value = n
    }
}
