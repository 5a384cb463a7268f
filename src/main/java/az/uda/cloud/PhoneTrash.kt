package az.uda.cloud

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/**
 * Moves media items to the phone's Trash via the system MediaStore trash
 * request (Android 11+, API 30). The system shows the user a confirmation
 * sheet before applying the change.
 */
object PhoneTrash {

    /** Android 11 introduced the MediaStore trash/untrash API. */
    val supported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /**
     * A PendingIntent for a system confirmation sheet that moves the given
     * items to the Trash.
     */
    fun request(context: Context, items: List<MediaItem>): PendingIntent {
        val cr = context.contentResolver
        // Passing true asks for the items to be trashed rather than restored. This call exists
        // only on API 30+, so callers check supported first. Each uri string must parse to a
        // MediaStore content Uri.
        return MediaStore.createTrashRequest(cr, items.map { Uri.parse(it.uri) }, true)
    }

    /**
     * Whether the app currently holds the media-management permission
     * (Android 12+), which lets it modify media without asking the user.
     */
    fun noQuestions(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && MediaStore.canManageMedia(context)

}
