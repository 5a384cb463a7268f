/*
 * End-to-end Robolectric tests that run UploadWorker and KickWorker directly against CloudStub and
 * files written into PhoneLibrary.dir. They also check the rows, the posted notifications, the
 * scheduled WorkManager work and the cloud listing that follow. app resets everything through
 * fresh(), signs in and allows notifications. ready() also grants Access.permissions, which every
 * test except the access test calls first.
 */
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
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupTest {
    private val app: Application by lazy { fresh().also { signedIn(it); shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) } }
    private val db get() = MediaDb.get(app)
    private fun ready() = app.also { shadowOf(it).grantPermissions(*Access.permissions) }

    /**
     * Encodes a square PNG of one solid colour; a different side or colour gives different bytes
     * and so a different hash.
     */
    private fun png(side: Int, color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun photo(name: String, side: Int = 8, color: Int = Color.RED) = File(PhoneLibrary.dir, name).apply { writeBytes(png(side, color)) }

    /**
     * Calls doWork directly, so the run happens in this thread without WorkManager scheduling it.
     */
    private fun run(): Result = runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() }

    /**
     * Each notice reads as "title — text", which is the form the assertions below match.
     */
    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}" }

    private fun clear() = app.getSystemService(NotificationManager::class.java).cancelAll()

    private fun cloud() = Cleaner(Api.get(app)) {}.allInCloud()

    /**
     * Only unfinished work counts, so a cancelled or completed entry drops out.
     */
    private fun unique(name: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }

    @Test
    fun uploadsTheSelectionInParts() {
        ready()
        // With parts of 1000 bytes, the 4500-byte clip needs five parts, the last one holding 500
        // bytes.
        CloudStub.partSize = 1000
        photo("a.png"); photo("b.png", 12, Color.BLUE)
        val video = File(PhoneLibrary.dir, "clip.mp4").apply { writeBytes(ByteArray(4500) { (it * 7).toByte() }) }
        // With videos off, the first run sends only the two photos. Turning videos on lets the
        // second run add the clip as the third verified file.
        Choices(app).videos = false
        assertEquals(Result.success(), run())
        assertEquals(2, db.counts().verified)

        Choices(app).videos = true
        assertEquals(Result.success(), run())
        assertEquals(3, db.counts().verified)
        val sha = db.verifiedRows().single { it.item.name == "clip.mp4" }.sha!!
        // Checks that the reassembled parts in the cloud equal the phone file byte for byte.
        assertTrue(CloudStub.stored(sha)!!.contentEquals(video.readBytes()))
        assertTrue(notices().any { it.startsWith("В облаке и проверено файлов: 1") })

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)) // past the notice's once-a-second limit
        TestListenableWorkerBuilder<UploadWorker>(app).build().show(Now.Sending("clip.mp4", 1, 4))
        assertTrue(notices().any { it == "UDA Cloud — Загружаю clip.mp4" })
    }

    @Test
    fun changedSentAgainGoneRecorded() {
        ready()
        val file = photo("a.png")
        run()
        val first = db.verifiedRows().single().sha
        // New content, and a modification time 5000 ms later, makes the next run see the file as
        // changed and upload it under a new hash.
        photo("a.png", 16, Color.GREEN).setLastModified(file.lastModified() + 5000)
        run()
        val again = db.verifiedRows().single().sha!!
        assertNotEquals(first, again)

        // Once the file is gone, its row disappears, but its hash is still recorded as having left
        // the phone.
        file.delete()
        run()
        assertEquals(0, db.counts().all)
        assertEquals(1, db.leftPhoneAmong(listOf(again)))
    }

    @Test
    fun noAccessOrSessionEndsTheRun() {
        // Touching app signs in without granting media access. The run still succeeds but only
        // posts the no-access notice.
        app
        photo("a.png")
        assertEquals(Result.success(), run())
        assertTrue(notices().any { it.contains("Нет доступа ко всем фото и видео") })

        shadowOf(app).grantPermissions(*Access.permissions)
        // After the reset the cloud has no session for this sign-in, so the run fails and the app
        // ends up signed out.
        CloudStub.reset() // the cloud no longer knows the session
        assertEquals(Result.failure(), run())
        assertTrue(notices().any { it.contains("Сессия закончилась") })
        assertFalse(Api.get(app).signedIn)
    }

    @Test
    fun failedThenRetryFailed() {
        ready()
        photo("a.png")
        // A negative lifetime makes every upload expired, so the run ends with the row failed.
        CloudStub.uploadTtlMs = -1 // every upload has expired
        assertEquals(Result.success(), run())
        assertEquals(1, db.counts().failed)

        CloudStub.uploadTtlMs = 3_600_000
        // The retry task returns the failed row to pending and enqueues the unique RUN work; the
        // next run then verifies it.
        runBlocking { BackupRetryTask(app, db)() }
        assertEquals(1, db.counts().pending)
        assertEquals(WorkInfo.State.ENQUEUED, unique(Schedule.RUN).single().state)
        run()
        assertEquals(1, db.counts().verified)
    }

    @Test
    fun previewsWithinTheBudget() {
        ready()
        val bytes = png(10, Color.BLUE)
        val item = MediaItem("elsewhere/1", "c.png", bytes.size.toLong(), "image/png", 1, null)
        // c.png goes to the cloud directly through Uploader under a URI outside the phone library,
        // so the cloud holds it without a preview.
        runBlocking { Uploader(Api.get(app), { bytes.inputStream() }, {}).run { send(item, sha256(item) {}, 0) {} } }
        photo("a.png")
        // A connected Wi-Fi network is set as active for the preview sync.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val prefs = app.getSharedPreferences("previews", Context.MODE_PRIVATE)
        // Today's spending already at PreviewSync.BUDGET leaves no room, so c.png stays without a
        // preview while the freshly uploaded a.png has one.
        prefs.edit().putString("day", LocalDate.now().toString()).putLong("spent", PreviewSync.BUDGET).commit()
        run()
        assertEquals(mapOf("a.png" to true, "c.png" to false), cloud().associate { it.name to it.hasPreview })

        // Once the day's record is cleared, the next run adds the missing preview. Only c.png's
        // size ends up recorded as spent.
        prefs.edit().clear().commit()
        run()
        assertTrue(cloud().all { it.hasPreview })
        assertEquals(bytes.size.toLong(), prefs.getLong("spent", 0))
    }

    @Test
    fun moveNoticeOpensTheFlow() {
        ready()
        Choices(app).move = true
        // Two new photos with move on lead to one notice asking to remove two files from the
        // phone. Opening MainActivity with that notice's tap intent raises Live.moveAsked.
        photo("a.png"); photo("b.png", 12)
        run()
        val move = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.extras.getCharSequence("android.title") == "Убрать с телефона файлов: 2?" }
        val tap = shadowOf(move.contentIntent).savedIntent
        Robolectric.buildActivity(MainActivity::class.java, tap).create()
        assertTrue(Live.moveAsked.value)
    }

    @Test
    fun spaceAndPlanAlerts() {
        ready()
        // Space reports used out of 100, with the plan ending days from now.
        fun check(used: Long, days: Long) = Alerts.check(app, Space(used, 100, plan = "Плюс", planUntil = Instant.now().plusSeconds(days * 86400).toString()))
        // 95 of 100 used brings the space notice. After clearing, 96 with 30 days left posts
        // nothing new. Two days left brings the plan notice, so exactly one notice remains.
        check(95, 30)
        assertTrue(notices().single().startsWith("Место в облаке почти кончилось"))
        clear()
        check(96, 30); check(96, 2)
        assertTrue(notices().single().startsWith("Тариф заканчивается — Тариф «Плюс» действует до"))
    }

    @Test
    fun scheduleArmsAndCancels() {
        ready()
        // Schedule.apply arms three unique works. Cancelling RUN and then running KickWorker with
        // watch set enqueues RUN again and replaces uda-watch with new work under a new id.
        Schedule.apply(app)
        val names = listOf("uda-periodic", "uda-watch", Schedule.RUN)
        for (name in names) assertEquals(name, 1, unique(name).size)
        WorkManager.getInstance(app).cancelUniqueWork(Schedule.RUN).result.get()
        val watch = unique("uda-watch").single().id
        TestListenableWorkerBuilder<KickWorker>(app).setInputData(workDataOf("watch" to true)).build().doWork()
        assertEquals(1, unique(Schedule.RUN).size)
        assertNotEquals(watch, unique("uda-watch").single().id)

        // With automatic backup off, applying the schedule again leaves none of the three works
        // pending.
        Choices(app).auto = false
        Schedule.apply(app)
        for (name in names) assertTrue(name, unique(name).isEmpty())
    }
}
