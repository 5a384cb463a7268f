/*
 * Suspend callable that records the given items' URIs as having left the phone and logs their
 * count and summed size on the IO dispatcher, then clears the move notice.
 */
package az.uda.cloud

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClearLeftovers(
    private val context: Context,
    private val db: MediaDb,
    private val gone: List<MediaItem>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Record the removed items off the main thread, then drop the move notice.
        withContext(Dispatchers.IO) {
            db.leftThePhone(gone.map { it.uri })
            db.log("перемещение: в корзину телефона ушло ${gone.size}, ${Parts.mib(gone.sumOf { it.size })}")
        }
        // Runs only after the IO block has returned.
        Notices.clearMove(context)
    }
}
