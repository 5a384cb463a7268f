/*
 * Schedules upload work through WorkManager under three unique names: an hourly periodic
 * KickWorker, a one-time KickWorker fired by MediaStore content changes, and a constrained
 * UploadWorker pass. apply enqueues all three with KEEP, so calling it again leaves work that is
 * already queued untouched. restart and rewatch use REPLACE to discard a pending RUN or WATCH,
 * while kick only adds a pass when none is queued. Every entry point first checks the auto option
 * from Choices and the Api sign-in state; apply cancels everything through stop when either check
 * fails.
 */
package az.uda.cloud

import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.provider.MediaStore
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.util.concurrent.TimeUnit

object Schedule {
    const val RUN = "uda-run"
    private const val PERIODIC = "uda-periodic"
    private const val WATCH = "uda-watch"

    /**
     * Builds the constraints for an upload pass from the user's network and charging options.
     */
    private fun network(wifiOnly: Boolean, charging: Boolean): Constraints {
        // UNMETERED matches any unmetered network, not only Wi-Fi.
        val type = if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
        val constraints = Constraints.Builder().setRequiresCharging(charging)
        // Below API 28 only the coarse NetworkType applies; from API 28 on, a NetworkRequest is
        // used, with the type passed as its fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return constraints.setRequiredNetworkType(type).build()
        }
        val net = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        if (wifiOnly) net.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Internet access is required; VPN networks are allowed too.
        return constraints.setRequiredNetworkRequest(net.build(), type).build()
    }

    /**
     * LINEAR backoff grows the retry delay by 60 seconds per attempt: 60 s, then 120 s, then 180
     * s.
     */
    private fun run(choices: Choices) = OneTimeWorkRequestBuilder<UploadWorker>()
        .setConstraints(network(choices.wifiOnly, choices.charging))
        .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
        .build()

    // Fires when images or videos in shared storage change.
    private fun watch(): OneTimeWorkRequest {
        // Changes arriving less than 5 seconds apart are batched, but the trigger still fires at
        // most 60 seconds after the first change.
        val constraints = Constraints.Builder()
            .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
            .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
            .setTriggerContentUpdateDelay(Duration.ofSeconds(5))
            .setTriggerContentMaxDelay(Duration.ofSeconds(60)).build()
        // A one-time request fires once, so the trigger stays armed only if WATCH is enqueued
        // again, as rewatch does. The periodic KickWorker carries no input data, unlike this one.
        return OneTimeWorkRequestBuilder<KickWorker>().setConstraints(constraints)
            .setInputData(workDataOf("watch" to true)).build()
    }

    fun apply(context: Context) {
        val wm = WorkManager.getInstance(context)
        val choices = Choices(context)
        // Work is armed only with auto upload on and signed in; otherwise it is cancelled.
        if (!choices.auto || !Api.get(context).signedIn) return stop(context)
        // KEEP keeps the existing hourly schedule, so repeated apply calls don't reset its period.
        wm.enqueueUniquePeriodicWork(
            PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<KickWorker>(1, TimeUnit.HOURS).build(),
        )
        wm.enqueueUniqueWork(WATCH, ExistingWorkPolicy.KEEP, watch())
        // With KEEP, a pass that is already queued or running is left alone rather than restarted.
        wm.enqueueUniqueWork(RUN, ExistingWorkPolicy.KEEP, run(choices))
    }

    // Replaces any pending or running pass with a fresh one.
    fun restart(context: Context) {
        if (!Choices(context).auto || !Api.get(context).signedIn) return
        WorkManager.getInstance(context)
            .enqueueUniqueWork(RUN, ExistingWorkPolicy.REPLACE, run(Choices(context)))
    }

    fun kick(context: Context) {
        if (Choices(context).auto && Api.get(context).signedIn) {
            WorkManager.getInstance(context)
                .enqueueUniqueWork(RUN, ExistingWorkPolicy.KEEP, run(Choices(context)))
        }
    }

    // Re-registers the content trigger, replacing the pending one.
    fun rewatch(context: Context) {
        if (Choices(context).auto && Api.get(context).signedIn) {
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WATCH, ExistingWorkPolicy.REPLACE, watch())
        }
    }

    fun stop(context: Context) {
        val wm = WorkManager.getInstance(context)
        // Cancelling by unique name removes both pending and running work for each of the three
        // names.
        wm.cancelUniqueWork(RUN); wm.cancelUniqueWork(PERIODIC); wm.cancelUniqueWork(WATCH)
    }
}
