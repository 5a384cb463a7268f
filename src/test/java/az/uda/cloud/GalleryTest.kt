package az.uda.cloud

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import az.uda.cloud.stubs.CloudStub
import az.uda.cloud.stubs.Host
import az.uda.cloud.stubs.PhoneLibrary
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class GalleryTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun png(name: String, color: Int): File = File(System.getProperty("java.io.tmpdir"), name).apply {
        val image = BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, color) }
        ImageIO.write(image, "png", this)
    }
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun day(d: LocalDate) = d.atTime(12, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
    private fun cloud(f: File, mime: String = "image/png", at: String? = null, preview: Boolean = false) =
        CloudStub.addFile(f.name, f.readBytes(), mime, at, if (preview) f.readBytes() else null)

    /** Puts files on the phone; those in [backedUp] count as verified in the cloud, the rest wait for upload. */
    private fun phone(app: Application, files: List<File>, backedUp: Set<File> = emptySet()) {
        files.forEach { PhoneLibrary.add(it) }
        val db = MediaDb.get(app)
        db.apply(Library(app).onPhone())
        db.sending().filter { r -> backedUp.any { it.name == r.item.name } }.forEach { r ->
            db.saveSha(r.item.uri, sha(File(PhoneLibrary.dir, r.item.name).readBytes())); db.verified(r.item.uri)
        }
    }
    private fun grant(app: Application) = shadowOf(app).grantPermissions(*Access.permissions)
    private fun wait(vararg texts: String) = rule.waitUntil(10_000) { texts.all { node(hasText(it)) } }
    private fun node(m: androidx.compose.ui.test.SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun tile(name: String): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { node(hasContentDescription(name)) }
        return rule.onNode(hasContentDescription(name))
    }
    private fun top(text: String) = rule.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun feedJoinsCloudPhoneAndUploadsByDayNewestFirst() {
        val app = fresh(); signedIn(app); grant(app)
        println("DBG warm " + android.graphics.BitmapFactory.decodeFile(png("warm.png", 0).path))
        val today = LocalDate.now()
        val kept = png("kept.png", -0xff0100); val new = png("new.png", -0xffff01)
        cloud(kept); cloud(png("old.png", -0x10000), at = day(LocalDate.of(2024, 3, 5)), preview = true)
        cloud(png("yday.png", -0x100), at = day(today.minusDays(1)), preview = true)
        phone(app, listOf(kept, new), backedUp = setOf(kept))
        ActivityScenario.launch(MainActivity::class.java).use {
            wait("Сегодня", "Вчера", "5 марта 2024")
            assertTrue(top("Сегодня") < top("Вчера") && top("Вчера") < top("5 марта 2024"))
            Thread.sleep(3000); rule.waitForIdle()
            println("DBG " + rule.onRoot().printToString(maxDepth = 20))
            // Thumbnails from the phone (kept, new) and from the server's previews (yday, old).
            for ((name, place) in listOf("kept.png" to "На телефоне и в облаке", "new.png" to "Загружается",
                    "yday.png" to "Только в облаке", "old.png" to "Только в облаке"))
                tile(name).assert(hasContentDescription(place))
        }
    }
}
