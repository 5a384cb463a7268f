package az.uda.cloud

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import org.json.JSONObject

/** The published release: its version, and the APK's size and SHA-256. */
data class Release(
    val versionCode: Int, val versionName: String, val size: Long, val sha256: String,
    val notes: String = "",
)

/** The downloaded APK is not the published one (size or SHA-256 differ). */
class DamagedUpdate : IOException("Файл обновления повреждён, попробуйте ещё раз.")

object Releases {
    /** The release manifest: versionCode, versionName, size, sha256 and optional notes. */
    fun parse(o: JSONObject): Release = Release(
        versionCode = o.getInt("versionCode"), versionName = o.getString("versionName"),
        size = o.getLong("size"), sha256 = o.getString("sha256").lowercase(),
        notes = if (o.isNull("notes")) "" else o.optString("notes"),
    )

    fun isNewer(release: Release, current: Int): Boolean = release.versionCode > current

    /** Copies the APK, reporting the bytes written so far; throws when it is not the published one. */
    fun copyChecked(input: InputStream, output: OutputStream, release: Release, report: (Long) -> Unit) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var done = 0L
        var n = input.read(buffer)
        while (n >= 0) {
            done += n
            if (done > release.size) throw DamagedUpdate()
            digest.update(buffer, 0, n)
            output.write(buffer, 0, n)
            report(done)
            n = input.read(buffer)
        }
        if (done != release.size || Parts.hex(digest.digest()) != release.sha256) throw DamagedUpdate()
    }
}
