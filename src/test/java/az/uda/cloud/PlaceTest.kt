/*
 * Tests the Space tab end to end. It covers the main page's counts and journal, freeing cloud
 * space (purge, restore from the bin, emptying it), moving backed-up files to the phone's bin, the
 * move notice, the upload settings and self-update. A file is made backed up by writing it to
 * PhoneLibrary.dir, scanning it into MediaDb, marking it verified with its SHA-256, and adding the
 * same bytes to CloudStub. Each test then reads the screen by text after letting the main looper
 * drain.
 */
package az.uda.cloud

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import az.uda.cloud.stubs.CloudStub
import az.uda.cloud.stubs.Host
import az.uda.cloud.stubs.PhoneLibrary
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaceTest {
    @get:Rule val rule = createEmptyComposeRule()

    // Each check first lets the main looper run what the app posted to it, as the start's settle does.
    private fun see(text: String) = rule.waitUntil(10_000) {
        // The match is by substring, so a line with more text around the expected words still
        // counts.
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // The first matching node is used. Scrolling is attempted and its failure ignored, since
        // performScrollTo throws for nodes with no scrollable parent.
        rule.onAllNodesWithText(text)[0].also { runCatching { it.performScrollTo() } }.performClick()
    }

    /** A file on the phone whose upload the ledger and the cloud both know as verified. */
    private fun backedUp(app: Application, name: String, bytes: ByteArray): MediaItem {
        File(PhoneLibrary.dir, name).writeBytes(bytes)
        val db = MediaDb.get(app)
        // The scan is applied to the ledger before the item is picked, so the row exists when
        // saveSha and verified run.
        val item = Library(app).onPhone().also(db::apply).first { it.name == name }
        db.saveSha(item.uri, Parts.hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
        db.verified(item.uri)
        CloudStub.addFile(name, bytes, "image/png")
        return item
    }

    private fun open(page: String?) =
        ActivityScenario.launch(MainActivity::class.java).also {
            // Every page is reached through the Space tab; with null the test stays on the main
            // page.
            tap("Место")
            if (page != null) tap(page)
        }

    @Test
    fun mainShowsCountsJournalWhatLeftAndRetriesFailed() {
        val app = fresh()
        signedIn(app)
        // gone and kept are backed up, bad.png fails, and gone then leaves the phone. So on the
        // phone 1 of 2 files is in the cloud, 1 has failed, and 1 file is only in the cloud.
        val gone = backedUp(app, "gone.png", ByteArray(3000) { 1 })
        backedUp(app, "kept.png", ByteArray(2000) { 2 })
        File(PhoneLibrary.dir, "bad.png").writeBytes(ByteArray(1000) { 3 })
        val db = MediaDb.get(app)
        db.failed(Library(app).onPhone().also(db::apply).first { it.name == "bad.png" }.uri, "io")
        db.leftThePhone(listOf(gone.uri))
        db.log("итог запуска: DONE")
        open(null).use {
            // Sizes are shown in 1,000,000-byte megabytes with one decimal, so the 5000 bytes held
            // show as 0.0.
            see("Занято 0.0 МБ из 5368.7 МБ")
            see("В облаке: 1 из 2")
            see("Не загрузилось: 1 файл")
            see("Только в облаке (убрано с телефона): 1 файл")
            see("итог запуска: DONE")
            tap("Повторить")
            // Retry puts the failed file back in the queue, which the pending count shows.
            rule.waitUntil(10_000) { db.counts().pending == 1 }
            // Setting the live status directly brings up the scanning line without running a scan.
            Live.set(Now.Scanning)
            see("Ищу новые фото и видео…")
        }
    }

    @Test
    fun freeCloudPurgesPickedFilesRestoresFromTheBinAndEmptiesIt() {
        val app = fresh()
        val api = signedIn(app)
        // big.png is backed up and then marked as gone from the phone. a and b go straight to the
        // bin, 2,000,000 bytes together.
        MediaDb.get(app).leftThePhone(listOf(backedUp(app, "big.png", ByteArray(3_000_000) { 1 }).uri))
        CloudStub.addFile("small.png", ByteArray(1_000_000) { 2 }, "image/png")
        api.trash(CloudStub.addFile("a.png", ByteArray(1_500_000) { 3 }, "image/png"))
        api.trash(CloudStub.addFile("b.png", ByteArray(500_000) { 4 }, "image/png"))
        open("Место в облаке").use {
            see("В корзине: 2 файла, 2.0 МБ")
            tap("Выбрать файлы")
            see("small.png")
            // Biggest first.
            assertEquals(listOf("big.png", "small.png"), rule.onAllNodesWithText(".png", substring = true)
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text })
            tap("big.png")
            tap("Удалить навсегда")
            // The confirmation counts the chosen file and its size, and warns that one of them
            // exists only in the cloud.
            see("1 файл, 3.0 МБ. Вернуть их будет нельзя. Из них 1 файл уже нет на телефоне")
            tap("Удалить")
            see("Удалено: 1 файл, освобождено 3.0 МБ.")
            // Purging big.png also removes it from the gone-from-phone count.
            assertEquals(0, MediaDb.get(app).leftPhoneCount())
            tap("Корзина")
            tap("a.png")
            tap("Вернуть в галерею")
            see("Возвращено в галерею: 1 файл.")
            see("В корзине: 1 файл, 0.5 МБ")
            tap("Очистить корзину")
            see("1 файл, 0.5 МБ. Вернуть их будет нельзя.")
            tap("Удалить")
            see("Удалено: 1 файл, освобождено 0.5 МБ.")
            see("В корзине: 0 файлов, 0.0 МБ")
            // a, returned from the bin, and small.png remain; b went with the emptied bin, and
            // big.png was purged before.
            assertEquals(listOf("a.png", "small.png"), Cleaner(api) {}.allInCloud().map { it.name })
        }
    }

    @Test
    fun freePhoneMovesSafeFilesToThePhoneBin() {
        val app = fresh()
        signedIn(app)
        backedUp(app, "safe.png", ByteArray(2_000_000) { 1 })
        backedUp(app, "changed.png", ByteArray(1000) { 2 })
        // changed.png is rewritten with 1001 bytes after it was verified, so it no longer matches
        // and is not offered.
        File(PhoneLibrary.dir, "changed.png").writeBytes(ByteArray(1001) { 2 })
        open("Место на телефоне").use { scenario ->
            see("Можно убрать с телефона: 1 файл, 2.0 МБ.")
            tap("Убрать в корзину телефона")
            // Host grants the system trash request. After that only changed.png is left in the
            // folder, and safe.png counts as gone from the phone.
            scenario.onActivity { Host.answer(it, true) }
            see("В корзину телефона ушло: 1 файл, 2.0 МБ.")
            assertEquals(listOf("changed.png"), PhoneLibrary.dir.list()!!.toList())
            assertEquals(1, MediaDb.get(app).leftPhoneCount())
        }
    }

    @Test
    fun moveNoticeRunsTheSameCheckAndIsCleared() {
        val app = fresh()
        signedIn(app)
        // The notification permission lets confirmMove post its notice; the test later waits for
        // the notification manager to hold none.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        backedUp(app, "safe.png", ByteArray(5000) { 1 })
        Notices.confirmMove(app, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Launching with the move extra runs the same safety check as the page. The test waits for
        // the trash request, grants it, then waits until the file counts as gone and the notice is
        // cleared.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("move", true)).use { scenario ->
            rule.waitUntil(10_000) { PhoneLibrary.pendingTrash.isNotEmpty() }
            scenario.onActivity { Host.answer(it, true) }
            rule.waitUntil(10_000) { MediaDb.get(app).leftPhoneCount() == 1 }
            rule.waitUntil(10_000) { nm.size() == 0 }
            assertTrue(PhoneLibrary.dir.list()!!.isEmpty())
        }
    }

    @Test
    fun settingsReachScheduleAndTheNextSelection() {
        val app = fresh()
        signedIn(app)
        File(PhoneLibrary.dir, "a.png").writeBytes(ByteArray(10) { 1 })
        // Lists unfinished work under the unique name Schedule.RUN; finished entries are dropped,
        // so only a live schedule counts.
        val run = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(Schedule.RUN).get().filter { !it.state.isFinished } }
        open("Настройки").use {
            tap("Только по Wi-Fi")
            // Wi-Fi only must leave exactly one scheduled run, and it must require an unmetered
            // network.
            rule.waitUntil(10_000) {
                run().singleOrNull()?.constraints?.requiredNetworkRequest?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
            }
            tap("Видео")
            // After videos are toggled off, the folder line counts one photo and no video. After
            // it is tapped, the stored selection has videos off and an empty folder set.
            see("Camera: фото 1, видео 0")
            tap("Camera: фото 1, видео 0")
            val choices = Choices(app)
            assertFalse(choices.selection.videos)
            assertEquals(emptySet<String>(), choices.selection.folders)
            tap("Загружать автоматически")
            // Turning automatic upload off leaves no unfinished run.
            rule.waitUntil(10_000) { run().isEmpty() }
            assertFalse(choices.auto)
        }
    }

    @Test
    fun selfUpdateChecksDownloadsWithItsHashAndStartsTheInstaller() {
        val app = fresh()
        signedIn(app)
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        // A release with the installed version code is not newer, so the check reports the current
        // version as the latest.
        CloudStub.publish(BuildConfig.VERSION_CODE, ByteArray(10))
        open("Настройки").use {
            tap("Проверить обновления")
            see("Установлена последняя версия.")
            CloudStub.publish(BuildConfig.VERSION_CODE + 1, apk, "9.9")
            tap("Проверить обновления")
            // 300,000 bytes show as 0.3 MB.
            see("Доступна версия 9.9, 0.3 МБ")
            // The release changes between the check and the download: not the one announced.
            CloudStub.publish(BuildConfig.VERSION_CODE + 1, ByteArray(300_000), "9.9")
            tap("Скачать и установить")
            see("Файл обновления повреждён, попробуйте ещё раз.")
            // A failed check leaves no package in the cache and starts no installer.
            assertFalse(File(app.cacheDir, "updates/uda-cloud.apk").exists())
            assertEquals(null, shadowOf(app).peekNextStartedActivity())
            CloudStub.publish(BuildConfig.VERSION_CODE + 1, apk, "9.9")
            tap("Скачать и установить")
            rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
            val started = shadowOf(app).nextStartedActivity
            // The installer is opened with a view intent typed as an Android package, and the
            // content behind its URI matches the published bytes.
            assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(started.action, started.type))
            assertArrayEquals(apk, app.contentResolver.openInputStream(started.data!!)!!.use { it.readBytes() })
        }
    }
}
