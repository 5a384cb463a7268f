package az.uda.cloud

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Картинка для просмотра: с телефона, если файл там есть; иначе файл из облака.
 * У видео только в облаке — его превью.
 */
suspend fun bigPicture(context: Context, api: Api, shot: Shot): Bitmap? = withContext(Dispatchers.IO) {
    shot.local?.let { runCatching { Pictures.big(context, Uri.parse(it.uri), it.isVideo()) }.getOrNull() }
        ?.let { return@withContext it }
    val file = shot.cloud ?: return@withContext null
    if (shot.isVideo) return@withContext Pictures.tile(context, api, shot)?.asAndroidBitmap()
    val temp = File.createTempFile("big", null, context.cacheDir)
    try {
        api.fetch(api.fileLink(file.versionId), temp, file.size) {}
        Pictures.bigFromFile(temp)
    } finally {
        temp.delete()
    }
}
