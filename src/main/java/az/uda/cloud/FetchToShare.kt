package az.uda.cloud

import android.content.Context
import java.io.File

/**
 * Скачивает облачный файл в cache/shared (его отдаёт SharedFiles), сообщая долю скачанного.
 */
fun fetchToShare(context: Context, api: Api, file: CloudFile, onProgress: (Float) -> Unit): File {
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    val to = File(dir, safeName(file.name))
    api.fetch(api.fileLink(file.versionId), to, file.size) { onProgress(fraction(it, file.size)) }
    return to
}
