/*
 * Tests the Wi-Fi send logic without a network, under Robolectric. A scripted Lan fake answers
 * each start, status and put in turn. Sender runs against it, and the test compares the logged
 * calls with the expected sequence of resumes, restarts and give-ups. It also checks
 * TransferStore's history limit and saved receivers, how loadTransferScreen falls back when the
 * server call fails, the phone's device name, and the error texts.
 */
package az.uda.cloud

import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import az.uda.cloud.stubs.ComputerStub
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {

    /** A computer whose answers each test scripts: [puts] runs for every put in turn. */
    private class FakeLan(
        val held: List<Long> = emptyList(),
        val decisions: MutableList<String> = mutableListOf("accepted"),
        val puts: MutableList<(Int, Long) -> Long>,
    ) : Lan {
        /**
         * Log of start and put calls, in the form "start [names]" and "put index@offset". The
         * tests compare the whole list.
         */
        val calls = mutableListOf<String>()
        override suspend fun start(files: List<Outgoing>): Pair<String, String> {
            calls += "start ${files.map { it.name }}"
            // The batch id is always "b"; the second value is the computer's decision for the
            // batch.
            return "b" to decisions.removeAt(0)
        }
        override suspend fun status(batchId: String): Pair<String, List<Long>> =
            (if (decisions.isEmpty()) "accepted" else decisions.removeAt(0)) to held
        override suspend fun put(batchId: String, index: Int, offset: Long, out: Outgoing, onSent: (Long) -> Unit): Long {
            calls += "put $index@$offset"
            // Each put runs the next scripted lambda. Its result, the offset the computer now
            // holds, is passed to onSent and returned to the sender.
            return puts.removeAt(0)(index, offset).also(onSent)
        }
    }

    /**
     * Outgoing is built from a content URI, a name, a size, a MIME type and a 64-character hash.
     */
    private fun file(name: String, size: Long) = Outgoing("content://x/$name", name, size, "image/jpeg", "0".repeat(64))
    /**
     * Completes a file in one put: 100 bytes for index 0 and 50 for index 1, matching the sizes of
     * files a and b.
     */
    private val whole: (Int, Long) -> Long = { i, _ -> if (i == 0) 100 else 50 }
    private val files = listOf(file("a", 100), file("b", 50))

    /**
     * Runs a Sender to completion and returns every state it reported. The pause callback only
     * records the delays requested.
     */
    private fun run(lan: Lan, list: List<Outgoing> = files, pauses: MutableList<Long> = mutableListOf()): List<Sending> {
        val seen = mutableListOf<Sending>()
        runBlocking { Sender(lan) { pauses += it }.run(list) { seen += it } }
        return seen
    }

    @Test
    fun senderResumesFromWhatTheComputerHolds() {
        fresh()
        val pauses = mutableListOf<Long>()
        // Trace: start gets "waiting", so Waiting is reported, and status then gives "accepted"
        // with 40 held. put 0@0 is dropped, so the sender resumes at the held 40. That put reaches
        // 70. Then 409 offset_wrong names 90, and the sender continues from 90. File a finishes at
        // 100 and b at 50.
        val lan = FakeLan(held = listOf(40), decisions = mutableListOf("waiting", "accepted"), puts = mutableListOf(
            { _, _ -> throw IOException("dropped") }, { _, _ -> 70 },
            { _, _ -> throw LanException(409, "offset_wrong", 90) }, whole, whole,
        ))
        val seen = run(lan, pauses = pauses)
        assertEquals(listOf("start [a, b]", "put 0@0", "put 0@40", "put 0@70", "put 0@90", "put 1@0"), lan.calls)
        // Two pauses are requested in this run, first 1 s and then 2 s.
        assertEquals(listOf(1_000L, 2_000L), pauses)
        assertTrue(Sending.Waiting in seen)
        // The last state is file 2 of 2, named b, with 150 of 150 bytes sent.
        assertEquals(Sending.Progress(2, 2, "b", 150, 150), seen.last())
        // The seventh drop of one file gives up.
        val drops = FakeLan(puts = MutableList(7) { { _: Int, _: Long -> throw IOException("dropped") } })
        assertThrows(IOException::class.java) { run(drops) }
        // A batch the computer declines ends in LanException before any put.
        assertThrows(LanException::class.java) { run(FakeLan(decisions = mutableListOf("declined"), puts = mutableListOf())) }
    }

    @Test
    fun senderRestartsAMismatchedFileTwiceThenGivesUp() {
        fresh()
        val bad: (Int, Long) -> Long = { _, _ -> throw LanException(422, "sha256_mismatch") }
        // Trace: file a reaches 60, and the next put gets 422 sha256_mismatch. The file then
        // restarts from 0, is refused again, restarts again and finishes. Two restarts are
        // allowed.
        val lan = FakeLan(puts = mutableListOf({ _, _ -> 60 }, bad, bad, whole, whole))
        run(lan)
        assertEquals(listOf("start [a, b]", "put 0@0", "put 0@60", "put 0@0", "put 0@0", "put 1@0"), lan.calls)
        // A third mismatch in a row gives up, and the exception keeps the 422 status.
        assertEquals(422, assertThrows(LanException::class.java) { run(FakeLan(puts = mutableListOf(bad, bad, bad))) }.status)
    }

    @Test
    fun senderStartsAgainWithWhatAForgottenBatchLacks() {
        fresh()
        val gone: (Int, Long) -> Long = { _, _ -> throw LanException(404, "batch_not_found") }
        // Trace: a is sent whole, then the put for b gets 404 batch_not_found. The sender starts a
        // new batch holding only b, so b is now index 0 there.
        val lan = FakeLan(decisions = mutableListOf("accepted", "accepted"), puts = mutableListOf(whole, gone, { _, _ -> 50 }))
        val seen = run(lan)
        assertEquals(listOf("start [a, b]", "put 0@0", "put 1@0", "start [b]", "put 0@0"), lan.calls)
        // Progress still counts across the whole send: 2 of 2 files and 150 bytes, not just the
        // second batch.
        assertEquals(Sending.Progress(2, 2, "b", 150, 150), seen.last())
        val never = FakeLan(decisions = MutableList(4) { "accepted" }, puts = MutableList(4) { gone })
        // When every batch is forgotten, the sender stops and the exception keeps the
        // batch_not_found code.
        assertEquals("batch_not_found", assertThrows(LanException::class.java) { run(never) }.code)
    }

    @Test
    fun storeKeepsTheTwentyNewestSends() {
        val store = TransferStore(fresh())
        // Remembers sends 0 to 20, 21 in all.
        repeat(21) { store.remember(it.toLong(), "$it", "ПК") }
        assertEquals(20, store.history.size)
        // The history holds the 20 newest sends, newest first. The entry for send 0 is dropped, so
        // "1" is last.
        assertEquals(Triple(20L, "20", "ПК"), store.history.first())
        assertEquals("1", store.history.last().second)
    }

    @Test
    fun savedListStaysAndGetsOnlineMarksWhenTheServerFails() {
        val app = fresh()
        val store = TransferStore(app)
        // One saved receiver is ComputerStub's, which answers. The other, "pc-gone", is at an
        // address where the test expects nothing to answer.
        val saved = listOf(Receiver(ComputerStub.receiverId, "ПК", listOf(ComputerStub.address)), Receiver("pc-gone", "Старый", listOf("127.0.0.1:9")))
        store.receivers = saved
        val receivers = mutableStateOf(store.receivers)
        val error = mutableStateOf(false)
        val chosen = mutableStateOf<String?>("pc-none")
        val online = mutableStateOf<Map<String, Boolean>>(emptyMap())
        // The server call fails here, as error becoming true shows. The saved list is kept as it
        // was, and the unknown chosen id "pc-none" gives way to ComputerStub's receiver. Each
        // receiver gets an online mark from trying its addresses.
        runBlocking { loadTransferScreen(Api.get(app), store, receivers, error, app, chosen, online) }
        assertTrue(error.value)
        assertEquals(saved, receivers.value)
        assertEquals(ComputerStub.receiverId, chosen.value)
        assertEquals(mapOf(ComputerStub.receiverId to true, "pc-gone" to false), online.value)
    }

    @Test
    fun deviceNameAndMessages() {
        val app = fresh()
        // The manufacturer is not repeated when the model already begins with it, whatever its
        // case. Otherwise it is capitalised and put in front of the model.
        ShadowBuild.setManufacturer("xiaomi"); ShadowBuild.setModel("Xiaomi 13")
        assertEquals("Xiaomi 13", Transfer.deviceName(app))
        ShadowBuild.setManufacturer("google"); ShadowBuild.setModel("Pixel 7")
        assertEquals("Google Pixel 7", Transfer.deviceName(app))
        // A device name set in the phone's settings wins over the build values and is trimmed.
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "  Телефон Ани  ")
        assertEquals("Телефон Ани", Transfer.deviceName(app))

        // 410 declined and 401 ticket_invalid have their own texts. Any other refusal names the
        // code, or the status when the code is empty. An IOException reads as a broken connection.
        assertEquals("Компьютер не принял файлы.", Transfer.message(LanException(410, "declined")))
        assertTrue(Transfer.message(LanException(401, "ticket_invalid")).startsWith("Компьютер не узнал этот телефон"))
        assertEquals("Компьютер отказал: busy.", Transfer.message(LanException(503, "busy")))
        assertEquals("Компьютер отказал: 500.", Transfer.message(LanException(500, "")))
        assertTrue(Transfer.message(IOException("reset")).startsWith("Связь с компьютером прервалась"))
    }
}
