package az.uda.cloud

import android.content.Context

import androidx.work.WorkInfo
import androidx.work.WorkManager

import kotlinx.coroutines.CoroutineScope

class IsUdaRunEnqueued(private val context: Context) : suspend (CoroutineScope) -> Boolean {

    // True when the unique "uda-run" work has a run waiting to start.
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // get() blocks the calling thread until WorkManager answers, and running or finished work
        // counts as false.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(Schedule.RUN).get()
            .any { it.state == WorkInfo.State.ENQUEUED }
    }
}
