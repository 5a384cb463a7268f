/*
 * Drives the gallery feed and its viewer under Robolectric against in-process stubs: CloudStub
 * holds the cloud's files, PhoneLibrary the phone's, and MediaDb is the upload ledger that phone()
 * fills in. Each test first calls start (or only fresh, for the decode check) so that app and api
 * exist, then seeds the cloud and the phone. It then either launches MainActivity and works the
 * Compose tree through the waiting helpers, or builds a GalleryState directly and calls the
 * gallery's suspend functions with runBlocking. Results are read from content descriptions,
 * toasts, started intents, DownloadManager requests and the cloud's bin.
 */
package az.uda.cloud

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import az.uda.cloud.stubs.CloudStub
import az.uda.cloud.stubs.Host
import az.uda.cloud.stubs.PhoneLibrary
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * Native graphics mode lets BitmapFactory decode real PNGs, and the qualifier gives a 360 by 1400
 * dp screen, so more of the feed is laid out without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class GalleryTest {
    // Effects resume on the main looper's thread, as on a phone (a toast needs one).
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Set by start, or by fresh alone in the decode test; JUnit makes a new instance for each
     * test, so these never carry over between tests.
     */
    private lateinit var app: Application
    private lateinit var api: Api

    /**
     * Writes a w by w RGB PNG into the temp directory and returns it. The top-left pixel takes the
     * name's hash, so files with different names differ in content. A later call with the same
     * name overwrites the file.
     */
    private fun png(name: String, w: Int = 60) = File(System.getProperty("java.io.tmpdir"), name)
        .apply { ImageIO.write(BufferedImage(w, w, 1).apply { setRGB(0, 0, name.hashCode()) }, "png", this) }
    /** Signed in; graphics loaded on this thread before any background decode (else the JVM aborts). */
    private fun start(access: Boolean = false) {
        app = fresh(); api = signedIn(app)
        BitmapFactory.decodeFile(png("warm.png").path)
        // Access.permissions is granted only when asked for, so tests without it see the feed as
        // it is before the user gives access.
        if (access) shadowOf(app).grantPermissions(*Access.permissions)
    }
    /**
     * Adds f to the cloud stub under its own name, with an optional creation time and, unless
     * preview is false, a 9 px preview; tests pass the stub's return value on to removed, trash
     * and share.
     */
    private fun cloud(f: File, mime: String = "image/png", at: String? = null, preview: Boolean = true) =
        CloudStub.addFile(f.name, f.readBytes(), mime, at, if (preview) png("p.png", 9).readBytes() else null)
    /**
     * Noon in the system zone, written as an offset date-time string, so the timestamp falls on
     * day d when read back in local time.
     */
    private fun day(d: LocalDate) = d.atTime(12, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()

    /** Phone files; those in the cloud count as verified, the rest wait for upload. */
    private fun phone(vararg files: File) {
        // Order matters: the files must be in PhoneLibrary before the scan, and the scan must be
        // applied to the ledger before its rows can be marked.
        files.forEach { PhoneLibrary.add(it) }
        val db = MediaDb.get(app).apply { apply(Library(app).onPhone()) }
        // Maps cloud names to their SHA-256. A sending row is matched by name only, takes the
        // cloud's hash and is marked verified. Rows with no match stay in sending, which the feed
        // shows as uploading.
        val sent = Cleaner(api) {}.allInCloud().associate { it.name to it.sha256 }
        db.sending().forEach { r -> sent[r.item.name]?.let { db.saveSha(r.item.uri, it); db.verified(r.item.uri) } }
    }
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun wait(vararg texts: String) = rule.waitUntil(10_000) { texts.all { shown(hasText(it)) } }
    /**
     * Waits until a node carries the description and then returns that node; onNode fails when
     * several nodes match, so each name must label exactly one tile.
     */
    private fun tile(name: String) = hasContentDescription(name).also { m -> rule.waitUntil(10_000) { shown(m) } }.let { rule.onNode(it) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun said() = ShadowToast.getTextOfLatestToast()
    private fun toast(text: String) = rule.waitUntil(10_000) { said() == text }
    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next started
     * activity and two calls never see the same one.
     */
    private fun started(): Intent { var i: Intent? = null; rule.waitUntil(10_000) { i = shadowOf(app).nextStartedActivity; i != null }; return i!! }
    /**
     * A GalleryState outside any screen, already refreshed with refresh(true) before it is
     * returned.
     */
    private fun state() = GalleryState(app, api, MediaDb.get(app)).also { runBlocking { it.refresh(true) } }
    /**
     * The intent wrapped inside a chooser, which the share actions start.
     */
    private fun chooser() = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    /**
     * Scans request ids 0 to 99 and keeps, for each destination, the directory name just above the
     * app's download folder; for example .../Pictures/<that folder>/a.png gives Pictures.
     */
    private fun downloads() = shadowOf(app.getSystemService(DownloadManager::class.java)).let { dm ->
        (0L..99L).mapNotNull { dm.getRequest(it) }.map { shadowOf(it).destination.path!!.substringBeforeLast("/UDA Cloud/").substringAfterLast('/') }
    }

    @Test
    fun feedJoinsCloudPhoneAndUploadsByDayNewestFirst() {
        start(true)
        // kept is in the cloud without a preview and also on the phone. new.png and walk.mp4 are
        // only on the phone. yday.png and old.png are only in the cloud, dated yesterday and 5
        // March 2024. All the day headings must appear, and each tile's description names where
        // its file lives.
        val kept = png("kept.png")
        cloud(kept, preview = false); cloud(png("old.png"), at = day(LocalDate.of(2024, 3, 5)))
        cloud(png("yday.png"), at = day(LocalDate.now().minusDays(1)))
        phone(kept, png("new.png"), File(kept.parent, "walk.mp4").apply { writeBytes(ByteArray(99)) })
        ActivityScenario.launch(MainActivity::class.java).use {
            wait("Сегодня", "Вчера", "5 марта 2024", "0:03")
            for ((name, place) in listOf("kept.png" to "На телефоне и в облаке", "new.png" to "Загружается",
                    "yday.png" to "Только в облаке", "old.png" to "Только в облаке"))
                tile(name).assert(hasContentDescription(place))
        }
    }

    @Test
    fun withoutAccessTheCloudStandsAloneUntilAccessIsGiven() {
        // Without granted access the ledger's rows do not count: the file phone() recorded still
        // shows as cloud-only until the access button is tapped and Host grants the request.
        start()
        val kept = png("kept.png")
        cloud(kept); phone(kept)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tile("kept.png").assert(hasContentDescription("Только в облаке"))
            click("Дать доступ")
            scenario.onActivity { Host.answer(it, true) }
            // Here the tile is found by its place and checked for its name, the reverse of the
            // line above; this works because only one tile exists.
            tile("На телефоне и в облаке").assert(hasContentDescription("kept.png"))
            // Once access is granted, the access button leaves the screen.
            assertTrue(!shown(hasText("Дать доступ")))
        }
    }

    @Test
    fun removedAndFailedListingsKeepTheFeedRight() {
        start()
        // a and b are cloud-only and up.png waits for upload, so the feed starts with three tiles.
        val a = cloud(png("a.png")); val b = cloud(png("b.png"))
        phone(png("up.png"))
        val state = state()
        state.removed(setOf(a))
        // Neither the kept listing nor, after a failure, the last one brings the removed file back.
        runBlocking { state.refresh(false) }
        // Ending every session on the server makes the next network listing fail with a session
        // error. refresh(true) stores that error in state.error instead of throwing.
        api.call("/v1/auth/logout-all", "POST", null, null)
        runBlocking { state.refresh(true) }
        assertEquals("Сессия закончилась, войдите снова.", state.error)
        // Only tiles that carry a shot are counted. up.png and b.png remain, so the failed refresh
        // kept the last feed, still without a.
        assertEquals(setOf("up.png", "b.png"), state.entries.mapNotNull { (it as? Entry.Tile)?.shot?.name }.toSet())
    }

    @Test
    fun chosenFilesGoToTheBinOrDownloadByType() {
        start()
        val a = png("a.png"); cloud(a); cloud(png("b.png"))
        cloud(File(a.parent, "v.mp4").apply { writeBytes(ByteArray(50)) }, "video/mp4")
        cloud(File(a.parent, "d.pdf").apply { writeBytes(ByteArray(40)) }, "application/pdf")
        ActivityScenario.launch(MainActivity::class.java).use {
            // A long press starts selection with a, and later taps toggle. b makes 2, and a second
            // tap on a drops back to 1, so only b goes to the bin.
            tile("a.png").performSemanticsAction(SemanticsActions.OnLongClick); wait("Выбрано: 1")
            tile("b.png").performClick(); wait("Выбрано: 2")
            tile("a.png").performClick(); wait("Выбрано: 1")
            click("В корзину"); toast("В корзине облака: 1 файл")
            // After the move to the bin, b's tile leaves the feed.
            rule.waitUntil(10_000) { !shown(hasContentDescription("b.png")) }
            assertEquals(listOf("b.png"), Cleaner(api) {}.allInTrash().map { it.name })

            tile("a.png").performSemanticsAction(SemanticsActions.OnLongClick)
            tile("v.mp4").performClick()
            // This selects d.pdf: b is gone, so the only cloud-only tile that is neither a.png nor
            // labelled as video is the PDF.
            rule.onNode(hasContentDescription("Только в облаке") and !hasContentDescription("a.png") and !hasText("Видео")).performClick()
            wait("Выбрано: 3"); click("Скачать")
            toast("Скачивание на телефон началось: 3 файла. Ход виден в уведомлениях.")
            // Each type lands in its own public folder: the PNG in Pictures, the MP4 in Movies and
            // the PDF in Download.
            assertEquals(setOf("Pictures", "Movies", "Download"), downloads().toSet())
        }
    }

    @Test
    fun viewerShowsAShotAndOpensItFromThePhoneOrTheCloud() {
        start(true)
        val near = png("near.png"); cloud(near); cloud(png("far.png"))
        cloud(File(near.parent, "clip.mp4").apply { writeBytes(ByteArray(40)) }, "video/mp4", preview = false)
        phone(near)
        ActivityScenario.launch(MainActivity::class.java).use {
            // near is on the phone and access is granted, so Open hands a content URI to another
            // app. far exists only in the cloud, so its view intent points at the stub's blob
            // address.
            tile("near.png").performClick(); click("Открыть")
            started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("content", it.data!!.scheme) }
            click("Закрыть")
            tile("far.png").performClick(); click("Открыть")
            assertTrue(started().data.toString().startsWith(CloudStub.base + "/blob/"))
            // A cloud video without a preview has no picture to wait for.
            click("Закрыть"); click("Видео")
            // The check passes once no indeterminate progress indicator is left on screen.
            rule.waitUntil(10_000) { !shown(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)) }
        }
    }

    @Test
    fun viewerDecodesAPhonePictureBelowAndroid9() {
        // Only fresh is needed, because the decode reads a local file URI.
        app = fresh()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to 8.1 (O_MR1) through reflection. The finally block restores it, because
        // the field is static and would otherwise stay changed for the code that runs after.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O_MR1)
        // The picture comes back at the full 60 px width png wrote.
        try { assertEquals(60, Pictures.big(app, Uri.fromFile(png("old.png")), false)!!.width) }
        finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
    }

    @Test
    fun viewerSharesTheFileAndLinksThenDeletes() {
        start()
        val far = png("far.png"); cloud(far)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The shared stream must read back byte for byte as the uploaded file, so the share
            // passes the whole file and not its preview.
            tile("far.png").performClick(); click("Поделиться")
            val uri = chooser().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertArrayEquals(far.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

            // Each pass opens the link dialog, picks a term and starts a chooser whose text is a
            // link under the stub's /s/ path, so two shares are created.
            for (term in listOf("7 дней", "Без срока, пока не закрою")) {
                click("Ссылка"); click(term); click("Получить ссылку")
                assertTrue(chooser().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(CloudStub.base + "/s/"))
            }
            // The first share is taken as the seven-day link and the second as the open one. The
            // first expires seven days from today (the date part of expiresAt), and the second has
            // no expiry.
            val (week, open) = api.shares()
            assertEquals(LocalDate.now().plusDays(7).toString(), week.expiresAt!!.take(10)); assertNull(open.expiresAt)

            // Deleting from the viewer moves the only file to the bin, so the feed falls back to
            // its empty message.
            click("Удалить"); toast("Файл в корзине облака")
            wait("Здесь пока пусто: снимки появятся, когда попадут в облако.")
            assertEquals(listOf("far.png"), Cleaner(api) {}.allInTrash().map { it.name })
        }
    }

    @Test
    fun failuresOnAFileGoneFromTheCloudAreReportedAndChangeNothing() {
        start()
        cloud(png("a.png")); cloud(png("b.png"))
        val state = state()
        // There are two cloud-only shots; the ghost below reuses one's cloud data.
        val (one, two) = state.shots!!
        // The viewer's big picture of a cloud file is the file (60 px), not the 9 px preview.
        assertEquals(60, runBlocking { BigPictureLoader(app, api, one).load() }!!.width)
        // ghost keeps one's data but points at a node and version the cloud does not have, so
        // every call about it fails with not found.
        val ghost = one.copy(key = "n-gone", cloud = one.cloud!!.copy(nodeId = "n-gone", versionId = "v-gone"))
        // selected starts out holding one, and busy starts as true, so the check below shows that
        // deleteChosen clears both even after a failure.
        val selected = mutableStateOf(setOf(one.key)); val busy = mutableStateOf(true)
        // With the order one, ghost, two: one is deleted, ghost fails, and the toast counts one
        // deletion and quotes the failure.
        runBlocking { deleteChosen(state, app, listOf(one, ghost, two), api, selected, busy) }
        // After the failure the rest are not tried.
        assertEquals("Удалено 1, остальные нет: Не найдено.", said())
        // Only the deleted shot leaves the state; two stays because it was never tried.
        assertEquals(listOf(two.key), state.shots!!.map { it.key })
        assertTrue(selected.value.isEmpty() && !busy.value)

        // Deleting, sharing and linking the missing node one at a time each report the error and
        // leave the state as it was.
        runBlocking { trashFileAndReport(api, "n-gone", state, app) }
        assertEquals("Не удалено: Не найдено.", said())
        val sharing = mutableStateOf<Float?>(0f)
        // sharing starts at 0f as if progress had begun, and the failure resets it to null.
        runBlocking { shareFileAndReport(app, api, ghost.cloud!!, sharing, ghost) }
        assertEquals("Не удалось: Не найдено.", said()); assertNull(sharing.value)
        val error = mutableStateOf<String?>(null); var closed = false
        // The task gets a seven-day term, a close callback that sets closed, and busy already
        // true. A failure must write error, clear busy and keep the dialog open.
        runBlocking { ShareLinkTask(api, "n-gone", mutableStateOf(7), { closed = true }, app, error, busy.apply { value = true }).run() }
        assertTrue(error.value!!.startsWith("Этим файлом пока нельзя поделиться") && !busy.value && !closed)
        assertEquals(listOf(two.key), state.shots!!.map { it.key })
    }
}
