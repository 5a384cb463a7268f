package az.uda.cloud

import android.net.Uri
import az.uda.cloud.stubs.PhoneLibrary
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class GalleryDebugTest {
    @Test
    fun dbg() {
        val app = fresh(); val api = signedIn(app); shadowOf(app).grantPermissions(*Access.permissions)
        val f = File(System.getProperty("java.io.tmpdir"), "k.png").apply { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", this) }
        PhoneLibrary.add(f)
        val item = Library(app).onPhone().first()
        println("DBG item $item")
        println("DBG decode " + runCatching { Pictures.decode(app, Uri.parse(item.uri), false, 320) })
        println("DBG big " + runCatching { Pictures.big(app, Uri.parse(item.uri), false) })
        println("DBG file " + runCatching { Pictures.bigFromFile(f) })
        MediaDb.get(app).apply(Library(app).onPhone())
        val st = GalleryState(app, api, MediaDb.get(app))
        runBlocking { st.refresh(true) }
        for (s in st.shots!!) {
            println("DBG shot $s")
            println("DBG tile " + runBlocking { Pictures.tile(app, api, s) })
            println("DBG dec " + runCatching { Pictures.decode(app, Uri.parse(s.local!!.uri), s.local!!.isVideo(), 320) })
        }
        println("DBG io " + runBlocking(kotlinx.coroutines.Dispatchers.IO) { runCatching { Pictures.decode(app, Uri.parse(item.uri), false, 320) } })
    }
}
