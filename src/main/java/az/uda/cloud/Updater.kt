package az.uda.cloud

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Looks up the published release, downloads its APK and hands it to the system installer.
class Updater(private val context: Context) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Returns the published release only when it is newer than this build.
    fun check(): Release? =
        http.newCall(Request.Builder().url("${BuildConfig.UPDATES_URL}/uda-cloud.json").build()).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code, "update_unknown")
            // A missing body parses as empty text, which JSONObject rejects with a JSONException;
            // a release not newer than this build yields null.
            Releases.parse(JSONObject(response.body?.string().orEmpty()))
                .takeIf { Releases.isNewer(it, BuildConfig.VERSION_CODE) }
        }

    /**
     * Blocks on the network, so it must not run on the main thread.
     */
    fun download(release: Release, report: (Long) -> Unit): Uri {
        val dir = context.cacheDir.resolve("updates").apply { mkdirs() }
        // Fixed name: each download truncates and replaces the previous APK.
        val file = dir.resolve("uda-cloud.apk")

        http.newCall(Request.Builder().url("${BuildConfig.UPDATES_URL}/uda-cloud.apk").build()).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code, "update_unavailable")
            try {
                file.outputStream().use { output ->
                    Releases.copyChecked(response.body!!.byteStream(), output, release, report)
                }
            } catch (error: IOException) {
                // A partly written APK is never left behind.
                file.delete()
                // Rethrown so the caller still sees the failure after cleanup.
                throw error
            }
        }

        // The authority and the updates folder under cacheDir must match the app's FileProvider
        // declaration, or getUriForFile throws.
        return FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
    }

    fun install(apk: Uri) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                // Started outside an activity; the installer needs read access to the provider URI.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
