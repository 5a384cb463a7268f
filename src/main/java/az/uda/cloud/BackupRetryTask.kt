package az.uda.cloud

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mark the failed items for another try and restart the schedule. */
class BackupRetryTask(
    private val context: Context,
    private val db: MediaDb,
) {
    suspend operator fun invoke() {
        // The database update finishes before the restart below, so the new schedule sees the
        // retried items.
        withContext(Dispatchers.IO) { db.retryFailed() }
        Schedule.restart(context)
    }
}
