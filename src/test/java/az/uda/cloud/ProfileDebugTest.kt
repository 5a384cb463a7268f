package az.uda.cloud

import android.content.ContentUris
import android.graphics.ImageDecoder
import android.provider.MediaStore
import az.uda.cloud.stubs.PhoneLibrary
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileDebugTest {
    @Test
    fun decode() {
        val app = fresh()
        PhoneLibrary.add(File("steps/profile/face.png"))
        val base = MediaStore.Files.getContentUri("external")
        val id = app.contentResolver.query(base, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }
        val uri = ContentUris.withAppendedId(base, id)
        println("URI $uri type=${app.contentResolver.getType(uri)}")
        println("A " + runCatching { app.contentResolver.openTypedAssetFileDescriptor(uri, "image/*", null)?.length })
        println("B " + runCatching { ImageDecoder.decodeBitmap(ImageDecoder.createSource(app.contentResolver, uri)).width })
        println("B2 " + runCatching { ImageDecoder.decodeBitmap(ImageDecoder.createSource(File("steps/profile/face.png"))).width })
        println("C " + runCatching { Pictures.decode(app, uri, false, 512)?.width })
        println("D " + runCatching { Pictures.avatarJpeg(app, uri)?.size })
    }
}
