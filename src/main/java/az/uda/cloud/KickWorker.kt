package az.uda.cloud

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Hourly and on library changes: starts an upload pass; a run of the media watch also arms it again. */
class KickWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Schedule.kick(applicationContext)
        // The content trigger fires once, so the watch is enqueued anew after each firing.
        if (inputData.getBoolean("watch", false)) Schedule.rewatch(applicationContext)
        return Result.success()
    }
}
