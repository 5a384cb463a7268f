package az.uda.cloud

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.io.IOException
import java.util.concurrent.CancellationException

// Background auto-upload run: scans the media library, uploads what is new and reports progress.
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val db = MediaDb.get(context)
    /**
     * Starting at 0 lets the first progress update through.
     */
    private var lastNotified = 0L

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val cloud = Api.get(applicationContext)
        // Success rather than retry: with auto-upload off or no sign-in, there is nothing to back
        // off and retry for.
        if (!Choices(applicationContext).auto || !cloud.signedIn) {
            return@withContext Result.success()
        }
        if (!Access.whole(applicationContext)) {
            db.log("нет доступа ко всей медиатеке, автозагрузка ждёт разрешения")
            Notices.needAccess(applicationContext)
            // Success, so no retry loop runs while waiting for permission; the notification asks
            // the user instead.
            return@withContext Result.success()
        }
        db.log("запуск, попытка ${runAttemptCount + 1}")
        val library = Library(applicationContext)
        val appUid = Process.myUid()

        // A failed space query leaves the free space unknown.
        val cloudSpace = runCatching { cloud.space() }.getOrNull()
        cloudSpace?.let { Alerts.check(applicationContext, it) }
        // The byte counter is cumulative for this app's uid; on devices without support,
        // TrafficStats returns UNSUPPORTED.
        val engine = Engine(
            db,
            Uploader(cloud, library::open, db::log),
            this@UploadWorker::show,
            { TrafficStats.getUidTxBytes(appUid) },
            free = cloudSpace?.free,
        )

        var outcome = Outcome.DONE
        try {
            Live.set(Now.Scanning)
            // Repeats while a finished run left nothing pending but the scan still shows new files.
            do {
                // Files that are gone from the phone are recorded before the new scan is applied.
                db.noteLeftPhone(library.onPhone().map { it.uri }.toSet())
                val changes = db.apply(library.scan(Choices(applicationContext).selection))
                if (changes.add.isNotEmpty() || changes.changed.isNotEmpty())
                    db.log("найдено новых файлов: ${changes.add.size}, изменённых: ${changes.changed.size}")
                // Unless the cloud is known to be full, files that failed for lack of space get another try.
                if (cloudSpace?.free != 0L) db.retryNoSpace()
                // Foreground is requested only when there is something to upload, so an empty run
                // shows no notification.
                if (db.counts().pending > 0) promote()
                outcome = engine.run()
            } while (outcome == Outcome.DONE && db.counts().pending <= 0 &&
                library.scan(Choices(applicationContext).selection).any { db.isNew(it) })

            if (engine.verifiedThisRun > 0) Notices.done(applicationContext, engine.verifiedThisRun)

            // Previews and moving off the phone run only when uploads were not blocked by sign-in
            // or access.
            if (outcome == Outcome.DONE || outcome == Outcome.RETRY) {
                PreviewSync(applicationContext, cloud, db)
                    .run(library.onPhone().map { it.uri }.toSet(), unmetered()) { isStopped }
                moveOff(cloud, library)
            }

            noticeOfSpace()
            db.log("итог запуска: $outcome, проверено сервером за запуск: ${engine.verifiedThisRun}")
            when (outcome) {
                Outcome.DONE -> Result.success()
                Outcome.RETRY -> Result.retry()
                Outcome.SIGN_IN -> {
                    Notices.needSignIn(applicationContext)
                    // Failure stops retries until the work is enqueued again after sign-in.
                    Result.failure()
                }
                Outcome.NO_ACCESS -> {
                    Notices.needAccess(applicationContext)
                    Result.success()
                }
            }
        } catch (stopped: CancellationException) {
            db.log("запуск остановлен системой${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ", причина ${stopReason}" else ""}")
            // The stop is rethrown so cancellation keeps propagating; returning a Result here
            // would make the stopped run look finished.
            throw stopped
        } catch (e: SecurityException) {
            db.log("нет доступа к медиатеке")
            Notices.needAccess(applicationContext)
            return@withContext Result.success()
        } catch (e: IOException) {
            db.log("сбой чтения медиатеки (${e.javaClass.simpleName})")
            // A library read failure is treated as temporary, so WorkManager retries with backoff.
            return@withContext Result.retry()
        } finally {
            // This runs on every exit, including a stop, so the screen never stays on a progress
            // state and no progress notification is left behind.
            Live.set(Now.Idle)
            Notices.clearProgress(applicationContext)
        }
    }

    // When enabled, asks by notification to remove from the phone the files that are safe to remove.
    private suspend fun moveOff(cloud: Api, library: Library) {
        if (!Choices(applicationContext).move || !PhoneTrash.supported) {
            Notices.clearMove(applicationContext); return
        }
        val eligible = try {
            val cleaner = Cleaner(cloud) {}
            PhoneCleaner(
                cleaner::allInCloud,
                db::verifiedRows,
                library::onPhone,
                library::open,
            ).safeToRemove { _, _ -> }
        } catch (e: IOException) { db.log("перемещение: сервер не ответил, с телефона ничего не убрано"); return }
        catch (e: JSONException) { db.log("перемещение: ответ не от сервера, с телефона ничего не убрано"); return }
        if (eligible.isEmpty()) { Notices.clearMove(applicationContext); return }
        // The notification shows at most 500 files; the log records the full count.
        Notices.confirmMove(applicationContext, minOf(eligible.size, PHONE_BATCH))
        db.log("перемещение: ждёт открытия приложения или нажатия на уведомление, файлов ${eligible.size}")
    }

    private fun unmetered(): Boolean =
        !applicationContext.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered

    // Notifies once about files stuck for lack of cloud space; the flag resets when none are left.
    private fun noticeOfSpace() {
        val prefs = Choices(applicationContext)
        val stuck = db.counts().noSpace
        if (stuck > 0 && !prefs.toldNoSpace) Notices.noSpace(applicationContext, stuck)
        prefs.toldNoSpace = stuck > 0
    }

    /**
     * Tries to run in the foreground; if the system refuses, notes it in the log and carries on.
     */
    private suspend fun promote() {
        try {
            setForeground(foregroundInfo("Подготовка загрузки…", 0, 0))
        } catch (_: IllegalStateException) {
            db.log("система не дала работать на переднем плане: загрузка идёт кусками, с продолжением")
        }
    }

    /** Stores the current state for the screen and updates the progress notification. */
    fun show(now: Now) {
        // The screen state is set on every call; only the notification below is throttled.
        Live.set(now)
        // The notification is updated at most once a second.
        val time = SystemClock.elapsedRealtime()
        if (time - lastNotified < 1000) return
        lastNotified = time
        when (now) {
            is Now.Sending ->
                Notices.update(applicationContext, foregroundNotification("Загружаю ${now.name}", now.done, now.total))
            is Now.Hashing ->
                Notices.update(applicationContext, foregroundNotification("Читаю ${now.name}", now.done, now.total))
            is Now.Verifying ->
                Notices.update(applicationContext, foregroundNotification("Сервер проверяет ${now.name}", 0, 0))
            else -> Unit
        }
    }

    private fun foregroundNotification(text: String, done: Long, total: Long): Notification =
        Notices.progress(applicationContext, text, done, total)

    private fun foregroundInfo(text: String, done: Long, total: Long): ForegroundInfo {
        val n = foregroundNotification(text, done, total)
        // The foreground service type is passed on Android 10 and later.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // The id is Notices.PROGRESS_ID in every case, so promotion and getForegroundInfo replace
            // one notification rather than adding another.
            ForegroundInfo(Notices.PROGRESS_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(Notices.PROGRESS_ID, n)
    }

    override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo("Загрузка в облако", 0, 0)
}

// An item is new when the database has not recorded its URI yet.
private fun MediaDb.isNew(item: MediaItem): Boolean =
    !known(item.uri)
