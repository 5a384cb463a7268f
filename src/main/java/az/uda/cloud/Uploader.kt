package az.uda.cloud

import kotlin.text.startsWith
import kotlin.text.substringAfterLast

/**
 * Case-sensitive prefix test: "video/mp4" matches, "Video/mp4" does not.
 */
fun MediaItem.isVideo(): Boolean = mime.startsWith("video")

// Kind of the item followed by the last segment of its URI.
val MediaItem.label: String
    get() = (if (isVideo()) "\u0432\u0438\u0434\u0435\u043e" else "\u0444\u043e\u0442\u043e") + " \u2116" +
        uri.substringAfterLast('/')
