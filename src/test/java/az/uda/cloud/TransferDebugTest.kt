package az.uda.cloud

import android.content.ContentUris
import android.provider.MediaStore
import az.uda.cloud.stubs.ComputerStub
import az.uda.cloud.stubs.PhoneLibrary
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferDebugTest {
    @Test
    fun debug() {
        val app = fresh()
        val api = signedIn(app)
        PhoneLibrary.add(File("src/main/res/drawable/logo.png"))
        val base = MediaStore.Files.getContentUri("external")
        val uris = app.contentResolver.query(base, arrayOf("_id"), null, null, null)!!.use { c -> List(c.count) { c.moveToPosition(it); ContentUris.withAppendedId(base, c.getLong(0)) } }
        val out = uris.map { Transfer.describe(app, it) }
        println("DBG out=$out")
        val r = Transfer.receivers(api).first()
        println("DBG r=$r")
        val t = Transfer.ticket(app, api, TransferStore(app), r)
        val ip = runBlocking { LanReceiver.find(r) }
        println("DBG ip=$ip")
        try {
            runBlocking { Sender(LanReceiver(app, ip!!, r, t)).run(out) { println("DBG $it") } }
        } catch (e: Throwable) { e.printStackTrace(System.out) }
        println("DBG got ${ComputerStub.received()}")
    }
}
