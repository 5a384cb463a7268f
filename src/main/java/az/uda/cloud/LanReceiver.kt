package az.uda.cloud

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The computer at [address] («host:port») over plain HTTP in the same Wi-Fi. Every request but
 * the reachability probe carries the cloud's [ticket] as `Authorization: Bearer`.
 *
 * The computer's side, under `http://host:port/transfer/v1`:
 *  - `GET /info` → `{"receiverId"}`, no ticket needed;
 *  - `POST /batches` `{"receiverId", "files": [{"name", "size", "mime", "sha256"}]}` →
 *    `{"id", "state"}`, state "waiting", "accepted" or "declined";
 *  - `GET /batches/{id}` → `{"state", "received": [bytes held of each file]}`;
 *  - `PUT /batches/{id}/files/{index}?offset=N`, the file's bytes from N to its end →
 *    `{"received"}`;
 *  - a refusal answers its status with `{"code", "received"?}`.
 */
internal class LanReceiver(
    context: Context,
    private val address: String,
    private val receiver: Receiver,
    private val ticket: String,
) : Lan {
    private val resolver = context.applicationContext.contentResolver

    override suspend fun start(files: List<Outgoing>): Pair<String, String> {
        val list = JSONArray(files.map {
            JSONObject().put("name", it.name).put("size", it.size).put("mime", it.mime).put("sha256", it.sha256)
        })
        val body = JSONObject().put("receiverId", receiver.id).put("files", list)
        val o = send(request("/batches").post(body.toString().toRequestBody(JSON)))
        return o.getString("id") to o.getString("state")
    }

    override suspend fun status(batchId: String): Pair<String, List<Long>> {
        val o = send(request("/batches/$batchId").get())
        val held = o.optJSONArray("received")?.let { a -> List(a.length()) { a.getLong(it) } } ?: emptyList()
        return o.getString("state") to held
    }

    override suspend fun put(batchId: String, index: Int, offset: Long, out: Outgoing, onSent: (Long) -> Unit): Long {
        val body = FileBody(out, offset, onSent)
        return send(request("/batches/$batchId/files/$index?offset=$offset").put(body)).getLong("received")
    }

    private fun request(path: String) = Request.Builder()
        .url("http://$address$ROOT$path")
        .header("Authorization", "Bearer $ticket")

    private suspend fun send(b: Request.Builder): JSONObject = withContext(Dispatchers.IO) {
        http.newCall(b.build()).await().use { r -> answer(r) }
    }

    /** A failed JSON answer becomes LanException; a body that is not JSON is read as "lan_error". */
    private fun answer(r: Response): JSONObject {
        val text = r.body?.string().orEmpty()
        if (!r.isSuccessful) {
            val o = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            throw LanException(
                r.code,
                o.optString("code").ifEmpty { "lan_error" },
                if (o.isNull("received")) null else o.optLong("received"),
            )
        }
        return if (text.isEmpty()) JSONObject() else JSONObject(text)
    }

    /**
     * The file from [offset] to its end, read afresh on each write so a retried request sends the
     * same bytes. [onSent] gets the bytes of the file sent so far, offset included.
     */
    private inner class FileBody(
        private val out: Outgoing,
        private val offset: Long,
        private val onSent: (Long) -> Unit,
    ) : RequestBody() {
        override fun contentType(): MediaType = OCTETS
        override fun contentLength(): Long = out.size - offset
        override fun writeTo(sink: BufferedSink) {
            val input = resolver.openInputStream(Uri.parse(out.uri))
                ?: throw IOException("the file cannot be opened")
            input.use {
                skip(it, offset)
                val buf = ByteArray(CHUNK)
                var left = contentLength()
                var sent = offset
                while (left > 0) {
                    val n = it.read(buf, 0, minOf(CHUNK.toLong(), left).toInt())
                    if (n < 0) throw IOException("the file got shorter")
                    sink.write(buf, 0, n)
                    sink.flush()
                    left -= n
                    sent += n
                    onSent(sent)
                }
            }
        }

        /** skip() may skip less than asked, or nothing at all; then the bytes are read away. */
        private fun skip(input: InputStream, count: Long) {
            var left = count
            val buf = ByteArray(CHUNK)
            while (left > 0) {
                val s = input.skip(left)
                if (s > 0) { left -= s; continue }
                val n = input.read(buf, 0, minOf(CHUNK.toLong(), left).toInt())
                if (n < 0) throw IOException("the file got shorter")
                left -= n
            }
        }
    }

    companion object {
        private const val ROOT = "/transfer/v1"
        private const val CHUNK = 256 * 1024
        private val JSON = "application/json".toMediaType()
        private val OCTETS = "application/octet-stream".toMediaType()

        private val http = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()

        /** The probe gives up fast: a computer that is away should not hold the screen. */
        private val probe = http.newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .build()

        /**
         * The first of the computer's addresses that answers as this very computer, or null when
         * none does.
         */
        suspend fun find(r: Receiver): String? = withContext(Dispatchers.IO) {
            Transfer.addresses(r).firstOrNull { a -> reachable(a, r) }
        }

        private suspend fun reachable(a: String, r: Receiver): Boolean =
            try {
                probe.newCall(Request.Builder().url("http://$a$ROOT/info").build()).await().use { res: Response ->
                    res.isSuccessful && JSONObject(res.body?.string().orEmpty()).optString("receiverId") == r.id
                }
            } catch (e: IOException) {
                false
            } catch (e: JSONException) {
                false
            } catch (e: IllegalArgumentException) {
                // An address that makes no URL.
                false
            }
    }
}
