package az.uda.cloud

import org.json.JSONArray
import org.json.JSONObject

/** What stands between this process and the cloud. */
interface Cloud {
    /** A single request to the cloud, answered with a JSON object. */
    fun call(path: String, method: String, body: JSONObject? = null, idempotencyKey: String? = null): JSONObject

    /** Stores the file at the address that has already been signed for it. */
    @Throws(ApiException::class)
    suspend fun put(url: String, data: ByteArray, length: Int, onSent: (Long) -> Unit): String

    /** An answer that is a list rather than a single thing. */
    fun list(path: String): JSONArray = throw UnsupportedOperationException(path)
}
