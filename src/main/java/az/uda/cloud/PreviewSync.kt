/*
 * Uploads JPEG previews for cloud files that lack one. It builds them from matching media still on
 * the phone, then, on an unmetered network only, from originals downloaded from the cloud. run
 * fetches the cloud listing once and shares it with both steps. Bytes spent today and node ids
 * whose preview could not be built persist in private preferences across runs.
 */
package az.uda.cloud

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.time.LocalDate

class PreviewSync(
    private val context: Context,
    private val api: Api,
    private val db: MediaDb,
) {
    private val prefs = context.getSharedPreferences("previews", Context.MODE_PRIVATE)

    /**
     * stopped is polled before each file in both steps.
     */
    fun run(present: Set<String>, unmetered: Boolean, stopped: () -> Boolean) {
        // Any failure here aborts the whole run, so no previews are sent either way.
        val cloud = runCatching { Cleaner(api) {}.allInCloud() }.getOrNull()
        if (cloud == null) {
            db.log("превью: сервер не ответил")
            return
        }
        val onPhone = onPhone(present)

        // Pairs each cloud file with the local item whose content hash matches.
        val todo = Gallery.needPreview(cloud, onPhone)
        if (todo.isNotEmpty()) {
            var sent = 0
            var failed = 0
            for ((file, item) in todo) {
                if (stopped()) break
                val jpeg = Pictures.previewJpeg(context, item)
                // A local item that gives no JPEG counts as failed and is not recorded anywhere.
                if (jpeg == null) {
                    failed++
                    continue
                }
                if (runCatching { api.putPreview(file.nodeId, jpeg) }.isSuccess) sent++ else failed++
            }
            db.log("превью отправлено: $sent из ${todo.size}" + if (failed > 0) ", не удалось: $failed" else "")
        }

        if (unmetered) fromCloud(cloud, onPhone.keys, stopped)
    }

    private fun fromCloud(cloud: List<CloudFile>, onPhone: Set<String>, stopped: () -> Boolean) {
        val today = LocalDate.now().toString()
        // Spend resets when the stored day is not today: yesterday's 200 MiB gives 0.
        var spent = if (prefs.getString("day", null) == today) prefs.getLong("spent", 0) else 0L
        val failed = prefs.getStringSet("failed", emptySet())!!.toMutableSet()

        val todo = Gallery.needCloudPreview(cloud, onPhone, failed, MAX_PHOTO)
        if (todo.isEmpty()) return

        var sent = 0
        val dir = File(context.cacheDir, "fill")
        for (f in todo) {
            if (stopped()) break
            val cost = Gallery.previewCost(f)
            // Stops at the first file over budget: with 290 MiB spent, a 15 MiB cost gives 305 >
            // 300 and ends the loop.
            if (spent + cost > BUDGET) break
            spent += cost
            // Saved before downloading, so a failed or interrupted download still counts against
            // today.
            prefs.edit().putString("day", today).putLong("spent", spent).apply()

            val bytes = try {
                val url = api.fileLink(f.versionId)
                if (f.mime.startsWith("video/")) {
                    Pictures.videoPreviewJpeg(url)
                } else {
                    // Cleared first so no earlier original remains; finally also clears it after
                    // video files.
                    dir.deleteRecursively()
                    dir.mkdirs()
                    val orig = File(dir, "original")
                    api.fetch(url, orig, MAX_PHOTO) {}
                    Pictures.previewJpeg(orig)
                }
            } catch (e: IOException) {
                db.log("превью из облака: ${e.javaClass.simpleName}, продолжу позже")
                // Any IOException ends the whole loop; the cost stays spent and the file is not
                // marked failed.
                break
            } finally {
                dir.deleteRecursively()
            }

            if (bytes == null) {
                // Only files whose preview came back null join the persisted failed set.
                failed += f.nodeId
                prefs.edit().putStringSet("failed", failed).apply()
                continue
            }
            if (runCatching { api.putPreview(f.nodeId, bytes) }.isSuccess) sent++
        }
        db.log("превью из облака: $sent из ${todo.size}, скачано сегодня ${Parts.mib(spent)}")
    }

    // Ключ — хэш содержимого; только проверенные строки, файлы которых есть на телефоне
    fun onPhone(present: Set<String>): Map<String, MediaItem> = db.verifiedRows()
        .filter { it.sha != null && it.item.uri in present }
        .associate { it.sha!! to it.item }

    companion object {
        // Дневной лимит скачивания для превью из облака
        const val BUDGET = 300L shl 20
        // Наибольший размер скачиваемого оригинала фото
        const val MAX_PHOTO = 40L shl 20
    }
}
