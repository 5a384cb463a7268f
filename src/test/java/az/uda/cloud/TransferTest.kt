/*
 * Tests Wi-Fi sending from end to end, with CloudStub as the server, ComputerStub as the receiving
 * computer and PhoneLibrary as the phone's media. Some tests click through MainActivity. Others
 * call Transfer directly and poll its global state. Transfer keeps its state and busy flag across
 * tests, so start() clears it after signing in. Files are written with seeded random bytes, so
 * what the computer stored can be compared byte for byte with the originals.
 */
package az.uda.cloud

import android.app.Application
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import az.uda.cloud.stubs.ComputerStub
import az.uda.cloud.stubs.Host
import az.uda.cloud.stubs.PhoneLibrary
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for each test, so each test gets its own temporary folder. Seeds
     * 1 and 2 give the same 300 000 and 100 000 bytes on every run.
     */
    private val dir = kotlin.io.path.createTempDirectory("transfer").toFile()
    private val sea = File(dir, "sea.jpg").apply { writeBytes(Random(1).nextBytes(300_000)) }
    private val sun = File(dir, "sun.jpg").apply { writeBytes(Random(2).nextBytes(100_000)) }

    /**
     * Unlike SignInTest's helper, this checks once without waiting; waitFor adds the 20 s wait.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(timeoutMillis = 20_000) { shows(text) }
    private fun click(text: String) =
        rule.onAllNodes(hasClickAction() and hasText(text, substring = true))[0].apply { runCatching { performScrollTo() } }.performClick()

    /** The phone's library as the picker hands it back: content URIs of MediaStore. */
    private fun library(app: Application, vararg files: File): List<Uri> {
        // Adds the files to the library and then lists every external MediaStore row, not only the
        // ones just added. Each row becomes a content URI built from its _ID.
        files.forEach { PhoneLibrary.add(it) }
        val base = MediaStore.Files.getContentUri("external")
        return app.contentResolver.query(base, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
            .use { c -> List(c.count) { c.moveToPosition(it); ContentUris.withAppendedId(base, c.getLong(0)) } }
    }

    /** Starts a send as the screen's button does and waits for its end. */
    private fun send(app: Application, api: Api, uris: List<Uri>): Sending {
        // single() fails unless the server lists exactly one receiver.
        Transfer.send(app, api, Transfer.receivers(api).single(), uris)
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            val s = Transfer.now.value
            // Returns once the state is final and Transfer is no longer busy. The loop polls every
            // 50 ms for up to 60 s.
            if (!Transfer.busy && (s is Sending.Done || s is Sending.Failed)) return s
            Thread.sleep(50)
        }
        error("the send did not end")
    }

    private fun start(): Pair<Application, Api> {
        val app = fresh()
        val api = signedIn(app)
        Transfer.clear()
        return app to api
    }

    @Test
    fun computersLoadWithOnlineMarksAndCheckAgainRepeats() {
        val (app, _) = start()
        // A stale receiver is saved before the screen loads. The assertions below expect the
        // server's list to replace it in the store.
        TransferStore(app).apply { wifiMode = true; receivers = listOf(Receiver("pc-old", "Старый ноутбук", listOf("127.0.0.1:9"))) }
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Место")
            waitFor("Домашний компьютер")
            waitFor("в сети")
            assertTrue(!shows("Старый ноутбук"))
            assertEquals(listOf(ComputerStub.receiverId), TransferStore(app).receivers.map { it.id })
            try {
                // Renames the computer and registers it again, so "check again" must show the new
                // name. The finally block restores the name for later tests.
                ComputerStub.name = "Рабочий компьютер"; ComputerStub.register()
                click("Проверить снова")
                waitFor("Рабочий компьютер")
            } finally {
                ComputerStub.name = "Домашний компьютер"; ComputerStub.register()
            }
        }
    }

    @Test
    fun picksPhotosAsksTheComputerSendsAndKeepsHistory() {
        val (app, _) = start()
        TransferStore(app).wifiMode = true
        PhoneLibrary.add(sea); PhoneLibrary.add(sun)
        // In "ask" mode the computer holds the batch until the test accepts it, so the screen
        // waits on the confirmation step.
        ComputerStub.answer = "ask"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click("Место")
            waitFor("в сети")
            click("Фото / видео")
            // Answers the media picker on the activity, and two files come back as the selection.
            scenario.onActivity { Host.answer(it, true) }
            waitFor("Выбрано: 2 файла")
            click("Отправить на")
            waitFor("Подтвердите на компьютере")
            ComputerStub.accept()
            waitFor("Готово: 2 файла")
            waitFor("Отправлено раньше")
            // 300 000 + 100 000 bytes show as 0.4 МБ in the history line.
            assertTrue(shows("2 файла, 0.4 МБ → Домашний компьютер"))
        }
        assertArrayEquals(sea.readBytes(), ComputerStub.bytes("sea.jpg"))
        assertArrayEquals(sun.readBytes(), ComputerStub.bytes("sun.jpg"))
    }

    @Test
    fun aRefusedTicketIsReplacedOnce() {
        val (app, api) = start()
        val uris = library(app, sea)
        assertTrue(send(app, api, uris) is Sending.Done)

        val store = TransferStore(app)
        // The ticket the store holds for this receiver, looked up with the current time in
        // seconds.
        val old = store.ticket(ComputerStub.receiverId, System.currentTimeMillis() / 1000)
        ComputerStub.revokeTickets()
        // After every ticket is revoked, the send still succeeds. The stored ticket must differ
        // from the old one, so it was replaced.
        assertEquals(Sending.Done(1, sea.length(), "Домашний компьютер"), send(app, api, uris))
        assertNotEquals(old, store.ticket(ComputerStub.receiverId, System.currentTimeMillis() / 1000))
        // One history entry per finished send.
        assertEquals(2, store.history.size)
    }

    @Test
    fun cancelStopsTheSend() {
        val (app, api) = start()
        val uris = library(app, sea)
        // "ask" keeps the send in Waiting until the computer answers, which leaves time to cancel.
        // Both loops share one 20 s deadline.
        ComputerStub.answer = "ask"
        Transfer.send(app, api, Transfer.receivers(api).single(), uris)
        val until = System.currentTimeMillis() + 20_000
        while (Transfer.now.value != Sending.Waiting && System.currentTimeMillis() < until) Thread.sleep(50)
        Transfer.cancel()
        while (Transfer.now.value !is Sending.Failed && System.currentTimeMillis() < until) Thread.sleep(50)
        // A cancelled send ends Failed with the "sending stopped" text, and the computer has
        // stored no file.
        assertTrue((Transfer.now.value as Sending.Failed).message.startsWith("Отправка остановлена"))
        assertTrue(ComputerStub.received().isEmpty())
    }
}
