package az.uda.cloud

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import az.uda.cloud.stubs.CloudStub
import az.uda.cloud.stubs.PhoneLibrary
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupTest {
    private fun ready(access: Boolean = true): Application = fresh().also {
        signedIn(it)
        shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (access) shadowOf(it).grantPermissions(*Access.permissions)
    }

    private fun png(side: Int, color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun photo(name: String, side: Int = 8, color: Int = Color.RED) = File(PhoneLibrary.dir, name).apply { writeBytes(png(side, color)) }

    private fun run(app: Context): Result = runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() }

    private fun notices(app: Context) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}" }

    private fun clearNotices(app: Context) = app.getSystemService(NotificationManager::class.java).cancelAll()

    private fun cloud(app: Context) = Cleaner(Api.get(app)) {}.allInCloud()

    private fun unique(app: Context, name: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }

    @Test
    fun uploadsTheSelectionInPartsAndCountsItDone() {
        val app = ready()
        CloudStub.partSize = 1000
        photo("a.png"); photo("b.png", 12, Color.BLUE)
        val video = File(PhoneLibrary.dir, "clip.mp4").apply { writeBytes(ByteArray(4500) { (it * 7).toByte() }) }
        Choices(app).videos = false
        assertEquals(Result.success(), run(app))
        assertEquals(2, MediaDb.get(app).counts().verified)
        assertTrue(notices(app).any { it.startsWith("В облаке и проверено файлов: 2") })

        Choices(app).videos = true
        assertEquals(Result.success(), run(app))
        val counts = MediaDb.get(app).counts()
        assertEquals(3, counts.verified); assertEquals(3, counts.all)
        assertEquals(3, cloud(app).size)
        val sha = MediaDb.get(app).verifiedRows().single { it.item.name == "clip.mp4" }.sha!!
        assertTrue(CloudStub.stored(sha)!!.contentEquals(video.readBytes()))
        assertTrue(notices(app).any { it.startsWith("В облаке и проверено файлов: 1") })

        TestListenableWorkerBuilder<UploadWorker>(app).build().show(Now.Sending("clip.mp4", 1, 4))
        assertTrue(notices(app).any { it == "UDA Cloud — Загружаю clip.mp4" })
    }

    @Test
    fun changedFileIsSentAgainAndGoneFileIsRecorded() {
        val app = ready()
        val db = MediaDb.get(app)
        val file = photo("a.png")
        run(app)
        val first = db.verifiedRows().single().sha
        photo("a.png", 16, Color.GREEN).setLastModified(file.lastModified() + 5000)
        run(app)
        val again = db.verifiedRows().single().sha!!
        assertNotEquals(first, again)
        assertTrue(CloudStub.stored(again) != null)

        file.delete()
        run(app)
        assertEquals(0, db.counts().all)
        assertEquals(1, db.leftPhoneAmong(listOf(again)))
    }

    @Test
    fun fileThatDoesNotFitIsHeldAndToldOnce() {
        val app = ready()
        CloudStub.freeLimitBytes = 20
        photo("a.png")
        assertEquals(Result.success(), run(app))
        assertEquals(1, MediaDb.get(app).counts().noSpace)
        assertTrue(notices(app).any { it.startsWith("Не все файлы загрузились") })
        clearNotices(app)
        run(app)
        assertEquals(1, MediaDb.get(app).counts().noSpace)
        assertTrue(notices(app).isEmpty())
        CloudStub.freeLimitBytes = 1L shl 20
        run(app)
        assertEquals(1, MediaDb.get(app).counts().verified)
    }

    @Test
    fun missingAccessAndRefusedSessionEndTheRunWithTheirNotices() {
        val app = ready(access = false)
        photo("a.png")
        assertEquals(Result.success(), run(app))
        assertTrue(notices(app).any { it.contains("Нет доступа ко всем фото и видео") })
        assertEquals(0, MediaDb.get(app).counts().all)

        shadowOf(app).grantPermissions(*Access.permissions)
        CloudStub.reset() // the cloud no longer knows the session
        assertEquals(Result.failure(), run(app))
        assertTrue(notices(app).any { it.contains("Сессия закончилась") })
        assertFalse(Api.get(app).signedIn)
        assertEquals(1, MediaDb.get(app).counts().pending)
    }

    @Test
    fun failedUploadIsRetriedThenRetryFailedSendsItAgain() {
        val app = ready()
        val db = MediaDb.get(app)
        photo("a.png")
        CloudStub.uploadTtlMs = -1 // every upload has expired
        assertEquals(Result.success(), run(app))
        assertEquals(1, db.counts().failed)
        assertTrue(db.journal().any { it.second.contains("не удалось после 3 попыток (410 upload_expired)") })
        assertEquals(2, db.journal().count { it.second.contains("новая загрузка") })

        CloudStub.uploadTtlMs = 3_600_000
        runBlocking { BackupRetryTask(app, db)() }
        assertEquals(1, db.counts().pending)
        assertEquals(WorkInfo.State.ENQUEUED, unique(app, Schedule.RUN).single().state)
        run(app)
        assertEquals(1, db.counts().verified)
    }

    @Test
    fun previewsGoUpForPhoneFilesAndCloudOnlyFilesWithinTheBudget() {
        val app = ready()
        val api = Api.get(app)
        val bytes = png(10, Color.BLUE)
        val item = MediaItem("elsewhere/1", "c.png", bytes.size.toLong(), "image/png", 1, null)
        runBlocking { Uploader(api, { bytes.inputStream() }, {}).run { send(item, sha256(item) {}, 0) {} } }
        photo("a.png")
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val prefs = app.getSharedPreferences("previews", Context.MODE_PRIVATE)
        prefs.edit().putString("day", LocalDate.now().toString()).putLong("spent", PreviewSync.BUDGET).commit()
        run(app)
        assertEquals(mapOf("a.png" to true, "c.png" to false), cloud(app).associate { it.name to it.hasPreview })

        prefs.edit().clear().commit()
        run(app)
        assertTrue(cloud(app).all { it.hasPreview })
        assertEquals(bytes.size.toLong(), prefs.getLong("spent", 0))
    }

    @Test
    fun moveNoticeOffersVerifiedFilesAndItsTapOpensTheFlow() {
        val app = ready()
        Choices(app).move = true
        photo("a.png"); photo("b.png", 12)
        run(app)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val move = nm.allNotifications.single { it.extras.getCharSequence("android.title") == "Убрать с телефона файлов: 2?" }
        val tap = shadowOf(move.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        Robolectric.buildActivity(MainActivity::class.java, tap).create()
        assertTrue(Live.moveAsked.value)
    }

    @Test
    fun spaceAlmostFullAndPlanEndingAreToldOnce() {
        val app = ready()
        Alerts.check(app, Space(used = 95, limit = 100))
        assertTrue(notices(app).any { it.startsWith("Место в облаке почти кончилось") })
        clearNotices(app)
        Alerts.check(app, Space(used = 96, limit = 100))
        Alerts.check(app, Space(used = 10, limit = 100, plan = "Плюс", planUntil = Instant.now().plusSeconds(30 * 86400).toString()))
        assertTrue(notices(app).isEmpty())
        val until = Instant.now().plusSeconds(2 * 86400).toString()
        Alerts.check(app, Space(used = 10, limit = 100, plan = "Плюс", planUntil = until))
        assertTrue(notices(app).single().startsWith("Тариф заканчивается — Тариф «Плюс» действует до"))
        clearNotices(app)
        Alerts.check(app, Space(used = 95, limit = 100, plan = "Плюс", planUntil = until))
        assertTrue(notices(app).single().startsWith("Место в облаке почти кончилось"))
    }

    @Test
    fun scheduleArmsTheWorkAndTheWatchRearmsItself() {
        val app = ready()
        Schedule.apply(app)
        for (name in listOf("uda-periodic", "uda-watch", Schedule.RUN)) assertEquals(name, 1, unique(app, name).size)
        WorkManager.getInstance(app).cancelUniqueWork(Schedule.RUN).result.get()
        val watch = unique(app, "uda-watch").single().id
        TestListenableWorkerBuilder<KickWorker>(app).setInputData(workDataOf("watch" to true)).build().doWork()
        assertEquals(1, unique(app, Schedule.RUN).size)
        assertNotEquals(watch, unique(app, "uda-watch").single().id)

        Choices(app).auto = false
        Schedule.apply(app)
        for (name in listOf("uda-periodic", "uda-watch", Schedule.RUN)) assertTrue(name, unique(app, name).isEmpty())
    }
}
