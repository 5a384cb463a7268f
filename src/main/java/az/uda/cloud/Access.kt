package az.uda.cloud

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Access to the phone's photos and videos. */
object Access {
    /**
     * What whole access needs: reading every image and video (not only a user-picked few) and,
     * from Android 10, the location in the originals that the upload reads.
     */
    val permissions: Array<String>
        get() = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
            else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /** True when every permission of [permissions] is granted. */
    fun whole(context: Context): Boolean = permissions.all {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }
}
