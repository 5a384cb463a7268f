package az.uda.cloud

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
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
import java.security.MessageDigest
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class GalleryTest {
    // Effects resume on the test thread, which has the main looper, as on a phone (a toast needs one).
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var app: Application
    private lateinit var api: Api

    private fun png(name: String, w: Int = 60): File = File(System.getProperty("java.io.tmpdir"), name).apply {
        ImageIO.write(BufferedImage(w, w * 2 / 3, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, name.hashCode()) }, "png", this)
    }
    /** A signed-in app; the graphics runtime is loaded on this thread before any decode in the background. */
    private fun start() {
        app = fresh(); api = signedIn(app)
        BitmapFactory.decodeFile(png("warm.png").path)
    }
    private fun cloud(f: File, mime: String = "image/png", at: String? = null, preview: Boolean = true) =
        CloudStub.addFile(f.name, f.readBytes(), mime, at, if (preview) png("p.png", 9).readBytes() else null)
    private fun day(d: LocalDate) = d.atTime(12, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Puts files on the phone; those in [backedUp] are verified in the cloud, the rest wait for upload. */
    private fun phone(files: List<File>, backedUp: Set<File> = emptySet()) {
        files.forEach { PhoneLibrary.add(it) }
        val db = MediaDb.get(app)
        db.apply(Library(app).onPhone())
        db.sending().filter { r -> backedUp.any { it.name == r.item.name } }
            .forEach { db.saveSha(it.item.uri, sha(File(PhoneLibrary.dir, it.item.name).readBytes())); db.verified(it.item.uri) }
    }
    private fun grant() = shadowOf(app).grantPermissions(*Access.permissions)
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun wait(vararg texts: String) = rule.waitUntil(10_000) { texts.all { shown(hasText(it)) } }
    private fun tile(name: String) = hasContentDescription(name).also { m -> rule.waitUntil(10_000) { shown(m) } }.let { rule.onNode(it) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun top(text: String) = rule.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top
    private fun toast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }
    private fun started(): Intent { var i: Intent? = null; rule.waitUntil(10_000) { i = shadowOf(app).nextStartedActivity; i != null }; return i!! }
    private fun state() = GalleryState(app, api, MediaDb.get(app)).also { runBlocking { it.refresh(true) } }
    private fun downloads() = shadowOf(app.getSystemService(DownloadManager::class.java)).let { dm ->
        (0L..99L).mapNotNull { dm.getRequest(it) }.map { shadowOf(it).destination.path!!.substringBeforeLast("/UDA Cloud/") }
    }

    @Test
    fun feedJoinsCloudPhoneAndUploadsByDayNewestFirst() {
        start(); grant()
        val kept = png("kept.png")
        cloud(kept, preview = false); cloud(png("old.png"), at = day(LocalDate.of(2024, 3, 5)))
        cloud(png("yday.png"), at = day(LocalDate.now().minusDays(1)))
        phone(listOf(kept, png("new.png"), File(PhoneLibrary.dir.parent, "walk.mp4").apply { writeBytes(ByteArray(99)) }), setOf(kept))
        ActivityScenario.launch(MainActivity::class.java).use {
            wait("Сегодня", "Вчера", "5 марта 2024", "0:03")
            assertTrue(top("Сегодня") < top("Вчера") && top("Вчера") < top("5 марта 2024"))
            // Thumbnails from the phone (kept, new) and from the server's previews (yday, old).
            for ((name, place) in listOf("kept.png" to "На телефоне и в облаке", "new.png" to "Загружается",
                    "yday.png" to "Только в облаке", "old.png" to "Только в облаке"))
                tile(name).assert(hasContentDescription(place))
        }
    }

    @Test
    fun withoutAccessTheCloudStandsAloneUntilAccessIsGiven() {
        start()
        val kept = png("kept.png")
        cloud(kept); phone(listOf(kept), setOf(kept))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tile("kept.png").assert(hasContentDescription("Только в облаке"))
            click("Дать доступ")
            scenario.onActivity { Host.answer(it, true) }
            tile("На телефоне и в облаке").assert(hasContentDescription("kept.png"))
            assertTrue(!shown(hasText("Дать доступ")))
        }
    }

    @Test
    fun aFailedListingShowsItsMessageAndKeepsTheLastOne() {
        start()
        val id = cloud(png("a.png"))
        val state = state()
        api.call("/v1/auth/logout-all", "POST", null, null)
        runBlocking { state.refresh(true) }
        assertEquals("Сессия закончилась, войдите снова.", state.error)
        assertEquals(listOf(id), state.shots!!.map { it.key })
    }

    @Test
    fun removedDropsCloudFilesEvenFromTheKeptListing() {
        start(); grant()
        val a = cloud(png("a.png")); val b = cloud(png("b.png"))
        phone(listOf(png("up.png")))
        val state = state()
        state.removed(setOf(a))
        runBlocking { state.refresh(false) }
        assertEquals(setOf(b, "up.png"), state.shots!!.map { it.cloud?.nodeId ?: it.name }.toSet())
        assertTrue(state.entries.none { it is Entry.Tile && it.shot.key == a })
    }

    @Test
    fun chosenFilesGoToTheBinOrDownloadByType() {
        start()
        val a = png("a.png"); cloud(a); cloud(png("b.png")); cloud(png("c.png"))
        cloud(File(a.parent, "v.mp4").apply { writeBytes(ByteArray(50)) }, "video/mp4")
        cloud(File(a.parent, "d.pdf").apply { writeBytes(ByteArray(40)) }, "application/pdf")
        ActivityScenario.launch(MainActivity::class.java).use {
            tile("a.png").performSemanticsAction(SemanticsActions.OnLongClick); wait("Выбрано: 1")
            tile("b.png").performClick(); wait("Выбрано: 2")
            tile("a.png").performClick(); wait("Выбрано: 1")
            tile("a.png").performClick(); wait("Выбрано: 2")
            click("В корзину")
            toast("В корзине облака: 2 файла")
            rule.waitUntil(10_000) { !shown(hasContentDescription("a.png")) && !shown(hasContentDescription("b.png")) }
            assertEquals(setOf("a.png", "b.png"), Cleaner(api) {}.allInTrash().map { it.name }.toSet())

            tile("c.png").performSemanticsAction(SemanticsActions.OnLongClick)
            tile("v.mp4").performClick()
            rule.onNode(hasContentDescription("Только в облаке") and !hasContentDescription("c.png") and !hasText("Видео")).performClick()
            wait("Выбрано: 3"); click("Скачать")
            toast("Скачивание на телефон началось: 3 файла. Ход виден в уведомлениях.")
            assertEquals(setOf("Pictures", "Movies", "Download"), downloads().map { it.substringAfterLast('/') }.toSet())
        }
    }

    @Test
    fun viewerShowsAShotAndOpensItFromThePhoneOrTheCloud() {
        start(); grant()
        val near = png("near.png"); cloud(near); cloud(png("far.png"))
        phone(listOf(near), setOf(near))
        ActivityScenario.launch(MainActivity::class.java).use {
            tile("near.png").performClick(); click("Открыть")
            started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("content", it.data!!.scheme) }
            click("Закрыть")
            tile("far.png").performClick(); click("Открыть")
            assertTrue(started().data.toString().startsWith(CloudStub.base + "/blob/"))
            click("Закрыть"); tile("far.png")
        }
        // The big picture is the file itself (60 px wide), not the 9 px preview, from either place.
        for (shot in state().shots!!) assertEquals(60, runBlocking { BigPictureLoader(app, api, shot).load() }!!.width)
    }

    @Test
    fun viewerSharesTheFileAndLinksThenDownloadsAndDeletes() {
        start()
        val far = png("far.png"); cloud(far)
        ActivityScenario.launch(MainActivity::class.java).use {
            tile("far.png").performClick(); click("Поделиться")
            val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("az.uda.cloud.files", uri.authority)
            assertArrayEquals(far.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

            for (term in listOf("7 дней", "Без срока, пока не закрою")) {
                click("Ссылка"); click(term); click("Получить ссылку")
                val text = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
                assertTrue(text!!.startsWith(CloudStub.base + "/s/"))
            }
            val (week, open) = api.shares()
            assertEquals(LocalDate.now().plusDays(7).toString(), week.expiresAt!!.take(10)); assertNull(open.expiresAt)

            click("Скачать"); toast("Скачивание на телефон началось: 1 файл. Ход виден в уведомлениях.")
            assertEquals(listOf("Pictures"), downloads().map { it.substringAfterLast('/') })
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
        val (one, two) = state.shots!!
        val ghost = one.copy(key = "n-gone", cloud = one.cloud!!.copy(nodeId = "n-gone", versionId = "v-gone"))
        val selected = mutableStateOf(setOf(one.key, ghost.key, two.key)); val busy = mutableStateOf(true)
        runBlocking { deleteChosen(state, app, listOf(one, ghost, two), api, selected, busy) }
        // The first is in the bin; the rest are not tried after the failure.
        assertEquals("Удалено 1, остальные нет: Не найдено.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(two.key), state.shots!!.map { it.key })
        assertTrue(selected.value.isEmpty() && !busy.value)

        runBlocking { trashFileAndReport(api, "n-gone", state, app) }
        assertEquals("Не удалено: Не найдено.", ShadowToast.getTextOfLatestToast())
        val sharing = mutableStateOf<Float?>(0f)
        runBlocking { shareFileAndReport(app, api, ghost.cloud!!, sharing, ghost) }
        assertEquals("Не удалось: Не найдено.", ShadowToast.getTextOfLatestToast()); assertNull(sharing.value)
        runBlocking { playFile(api, ghost.cloud!!, app, ghost) }
        assertEquals("Не найдено.", ShadowToast.getTextOfLatestToast())
        val error = mutableStateOf<String?>(null); var closed = false
        runBlocking { ShareLinkTask(api, "n-gone", mutableStateOf(7), { closed = true }, app, error, busy.apply { value = true }).run() }
        assertTrue(error.value!!.startsWith("Этим файлом пока нельзя поделиться") && !busy.value && !closed)
        assertEquals(listOf(two.key), state.shots!!.map { it.key })
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
