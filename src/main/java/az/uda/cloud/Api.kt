/*
 * Api is one shared client for the cloud server, sending JSON over OkHttp. Sign-in methods post
 * credentials without a token and pass the reply to keep. keep saves the refresh token in
 * encrypted preferences and holds the access token in memory. Authenticated calls go through
 * withSession, which refreshes a missing token first and retries once after a 401; refresh is
 * synchronized so that only the caller holding the stale token asks Refresher for a new one. Error
 * replies become ApiException with the HTTP status and the server's code, or server_error, and the
 * instance comes from the companion's get.
 */
package az.uda.cloud

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private constructor leaves the companion's get as the only way to build one, so all callers
 * share one access token and one preferences file.
 */
class Api private constructor(context: Context) : Cloud {

    /**
     * Keys and values are both encrypted. Only the refresh token and the pending refresh operation
     * id live here; the access token is kept in memory only.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    private val json = "application/json".toMediaType()
    /**
     * These timeouts limit each connect, write and read step, not the whole call; refreshHttp is
     * derived from this client and adds a limit on the whole call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()

    /**
     * Refresher reads and persists its state through this. commit() writes synchronously, so a
     * value is on disk before the method returns; rotated and clear remove refresh_op together
     * with the token, so a stored operation id never outlives the token it was saved with.
     */
    private val store = object : SessionStore {
        override val token get() = prefs.getString("refresh", null)
        override val operationId get() = prefs.getString("refresh_op", null)
        override fun saveOperationId(id: String) { prefs.edit().putString("refresh_op", id).commit() }
        override fun rotated(token: String) {
            prefs.edit().putString("refresh", token).remove("refresh_op").commit()
        }
        override fun clear() { prefs.edit().remove("refresh").remove("refresh_op").commit() }
    }

    /**
     * newBuilder keeps the connection pool and the timeouts above. callTimeout caps a whole
     * refresh exchange at 15 seconds, so threads waiting on the synchronized refresh are not held
     * for minutes.
     */
    private val refreshHttp = http.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Performs one refresh request; parse throws ApiException on a non-success status, and the
     * returned object must contain accessToken because refresh reads it with getString.
     */
    private val refresher = Refresher(store, { token, id ->
        val body = JSONObject().put("refreshToken", token).put("operationId", id)
            .toString().toRequestBody(json)
        val request = Request.Builder().url("$BASE/v1/auth/refresh").post(body).build()
        refreshHttp.newCall(request).execute().use { parse(it) }
    })
    /**
     * Volatile so that a token set by keep or refresh on one thread is seen by the others; null
     * means there is none yet or it was dropped after a 401 from refresh.
     */
    @Volatile private var access: String? = null

    /**
     * Reads the stored refresh token, not access, so after a restart this stays true until clear
     * runs.
     */
    val signedIn get() = store.token != null

    fun login(account: String, password: String, device: String) {
        val key = if (account.contains("@")) "email" else "phone"
        val r = send("/v1/auth/login", "POST", JSONObject()
            .put(key, account).put("password", password).put("deviceName", device), auth = false)
        keep(r)
    }

    fun register(phone: String, password: String, inviteCode: String, device: String) {
        val body = JSONObject().put("phone", phone).put("password", password)
            .put("deviceName", device)
        // A blank invite code is left out of the body instead of being sent as an empty string.
        if (inviteCode.isNotBlank()) body.put("inviteCode", inviteCode)
        keep(send("/v1/auth/register", "POST", body, auth = false))
    }

    // Is there a registration at all, and does it need a code
    fun registration(): Pair<Boolean, Boolean> = handshake().let { it.open to it.inviteRequired }

    fun handshake(): Handshake {
        val r = send("/v1/handshake", "GET", null, auth = false)
        // Missing fields fall back to closed registration, an invite required and no email signup,
        // so a sparse reply is read as the most restrictive setup.
        return Handshake(
            r.optBoolean("registrationOpen", false), r.optBoolean("inviteRequired", true),
            r.optBoolean("emailSignup", false), r.text("googleClientId"),
        )
    }

    fun emailCode(email: String, purpose: String) {
        send("/v1/auth/email/code", "POST", JSONObject().put("email", email).put("purpose", purpose), auth = false)
    }

    fun registerEmail(email: String, code: String, password: String, inviteCode: String, device: String) {
        val body = JSONObject().put("email", email).put("code", code)
            .put("password", password).put("deviceName", device)
        if (inviteCode.isNotBlank()) body.put("inviteCode", inviteCode)
        keep(send("/v1/auth/register/email", "POST", body, auth = false))
    }

    fun resetPassword(email: String, code: String, newPassword: String) {
        send("/v1/auth/reset", "POST",
            JSONObject().put("email", email).put("code", code).put("newPassword", newPassword), auth = false)
    }

    fun google(credential: String, inviteCode: String, device: String) {
        val body = JSONObject().put("credential", credential).put("deviceName", device)
        if (inviteCode.isNotBlank()) body.put("inviteCode", inviteCode)
        keep(send("/v1/auth/google", "POST", body, auth = false))
    }

    fun space(): Space {
        val o = call("/v1/me", "GET")
        // usedBytes is required and getLong throws if it is absent; a JSON null limitBytes gives a
        // null limit instead of an exception.
        return Space(
            o.getLong("usedBytes"),
            if (o.isNull("limitBytes")) null else o.getLong("limitBytes"),
            o.optInt("trashCount"), o.optLong("trashBytes"),
            o.text("plan"), o.text("planUntil"),
        )
    }

    // The server says whether a card can be charged
    fun cardPayment(): Boolean = send("/v1/handshake", "GET", null, auth = false).optBoolean("cardPayment", false)

    fun plans(): List<Plan> {
        val a = list("/v1/plans")
        return (0 until a.length()).map { Plan.of(a.getJSONObject(it)) }
    }

    /**
     * The reply must contain both orderId and payUrl, otherwise getString throws.
     */
    fun buy(planId: String, months: Int): Pair<String, String> {
        val o = call("/v1/plans/$planId/buy", "POST", JSONObject().put("months", months))
        return o.getString("orderId") to o.getString("payUrl")
    }

    fun payment(orderId: String) = call("/v1/payments/$orderId", "GET")

    fun profile(): Profile {
        val o = call("/v1/profile", "GET")
        // hasPassword defaults to true when the field is missing.
        return Profile(
            o.text("phone"), o.text("email"), o.text("firstName"), o.text("lastName"),
            o.optBoolean("hasAvatar"), o.optBoolean("hasPassword", true),
        )
    }

    fun saveProfile(first: String, last: String) {
        call("/v1/profile", "PUT", JSONObject().put("firstName", first).put("lastName", last))
    }

    // Without an avatar a 404 comes back, that is not an error
    fun avatar(): ByteArray? = withSession {
        // Built by hand instead of through send because the reply is raw bytes. withSession still
        // retries once on 401, since the ApiException thrown below carries that status.
        val b = Request.Builder().url("$BASE/v1/profile/avatar").get()
        access?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r ->
            if (r.code == 404) return@use null
            if (!r.isSuccessful) throw ApiException(r.code, "server_error")
            r.body!!.bytes()
        }
    }

    fun putAvatar(jpeg: ByteArray): JSONObject = withSession {
        val b = Request.Builder().url("$BASE/v1/profile/avatar")
            .put(jpeg.toRequestBody("image/jpeg".toMediaType()))
        access?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { parse(it) }
    }

    fun deleteAvatar() { call("/v1/profile/avatar", "DELETE") }

    fun share(nodeId: String, days: Int?): String {
        val body = JSONObject().put("nodeId", nodeId)
            .put("days", days ?: JSONObject.NULL)
        return call("/v1/shares", "POST", body).getString("url")
    }

    fun shares(): List<Share> {
        val a = list("/v1/shares")
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            Share(
                it.getString("id"), it.getString("nodeId"),
                it.optString("name"), it.getString("url"),
                it.text("createdAt"), it.text("expiresAt"),
                it.optInt("downloads"), it.optBoolean("inTrash"),
            )
        }
    }

    fun closeShare(id: String) { call("/v1/shares/$id", "DELETE") }

    fun changePassword(password: String, newPassword: String) {
        call("/v1/account/password", "POST",
            JSONObject().put("password", password).put("newPassword", newPassword))
    }

    fun changePhone(password: String, phone: String) {
        call("/v1/account/phone", "POST",
            JSONObject().put("password", password).put("phone", phone))
    }

    fun fileLink(versionId: String): String {
        val url = call("/v1/versions/$versionId/download?inline=true", "GET").getString("url")
        // After getting the link, only the first byte is requested, so a link the storage refuses
        // fails here with storage_refused instead of later in whatever opens the URL. This check
        // sends no Authorization header.
        http.newCall(Request.Builder().url(url).header("Range", "bytes=0-0").build()).execute().use {
            if (!it.isSuccessful) throw ApiException(it.code, "storage_refused")
        }
        return url
    }

    /**
     * Unlike fileLink, this uses no inline flag and does no check request.
     */
    fun saveLink(versionId: String): String =
        call("/v1/versions/$versionId/download", "GET").getString("url")

    fun trash(nodeId: String) {
        call("/v1/nodes/$nodeId/trash", "POST")
    }

    fun restore(nodeId: String) {
        call("/v1/nodes/$nodeId/restore", "POST")
    }

    fun preview(nodeId: String): ByteArray? = withSession {
        // Same flow as avatar: a 404 means there is no preview and gives null, and other failures
        // throw.
        val b = Request.Builder().url("$BASE/v1/nodes/$nodeId/preview").get()
        access?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r ->
            if (r.code == 404) return@use null
            if (!r.isSuccessful) throw ApiException(r.code, "server_error")
            r.body!!.bytes()
        }
    }

    fun putPreview(nodeId: String, jpeg: ByteArray): JSONObject = withSession {
        val body = jpeg.toRequestBody("image/jpeg".toMediaType())
        val b = Request.Builder().url("$BASE/v1/nodes/$nodeId/preview").put(body)
        access?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { parse(it) }
    }

    /**
     * `contentLength()` is -1 when the size is unknown, so the running count is also checked
     * against `max`. For example, with `max` 100000 and two full 64 KB reads, `done` reaches
     * 131072 on the second read. That throws before `onProgress` is called again. `onProgress` receives
     * the total so far, not the size of the last chunk.
     */
    fun fetch(url: String, to: File, max: Long, onProgress: (Long) -> Unit) {
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "storage_refused")
            val body = r.body!!
            // A body whose known size is too large is refused before the file is opened, so
            // nothing is written.
            if (body.contentLength() > max) throw ApiException(413, "too_large")
            to.outputStream().use { out ->
                val input = body.byteStream()
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (done > max) throw ApiException(413, "too_large")
                    onProgress(done)
                }
            }
        }
    }

    /**
     * Local state is cleared only after the server call succeeds; if the call throws, the session
     * stays in place.
     */
    fun deleteAccount(password: String) {
        call("/v1/account/delete", "POST", JSONObject().put("password", password))
        access = null
        store.clear()
    }

    fun signOut() {
        // Server logout is best effort: runCatching swallows any failure, so the local tokens are
        // cleared even when offline.
        runCatching { call("/v1/auth/logout", "POST", JSONObject()) }
        access = null
        store.clear()
    }

    // Like emailCode, with the answer: "sent" false when the cloud held the letter back
    fun requestEmailCode(email: String, purpose: String = "register") = EmailCode(
        send("/v1/auth/email/code", "POST", JSONObject().put("email", email).put("purpose", purpose), auth = false)
            .optBoolean("sent", true))

    // Ends every session of the account; a failure throws before the local one is cleared
    fun signOutEverywhere() {
        call("/v1/auth/logout-all", "POST", JSONObject())
        access = null
        store.clear()
    }

    fun accountContacts(): AccountContacts {
        val o = call("/v1/account/contacts", "GET")
        // A missing phones array gives an empty list instead of an exception.
        val a = o.optJSONArray("phones") ?: JSONArray()
        return AccountContacts(o.text("email"), (0 until a.length()).map { AccountPhone(a.getJSONObject(it).getString("phoneNumber")) })
    }

    /**
     * Missing, null and empty values all become null, e.g. {"plan":""} and {"plan":null} both give
     * null.
     */
    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).ifEmpty { null }

    /**
     * The refresh token is persisted before the access token is set; if accessToken is absent,
     * getString throws after the new refresh token is already stored.
     */
    private fun keep(r: JSONObject) {
        store.rotated(r.getString("refreshToken"))
        access = r.getString("accessToken")
    }

    // Only the request that carried the used token refreshes
    @Synchronized
    private fun refresh(stale: String?) {
        // Example: two threads used token A and both got 401. The first enters and gets B; the
        // second then finds B not equal to A and returns, and its retry uses B. With stale null, a
        // second caller returns as soon as the first has set a token.
        if (access != stale) return
        try {
            access = refresher.run().getString("accessToken")
        } catch (e: ApiException) {
            // Only a 401 from refresh drops the access token, so the next withSession tries to
            // refresh again; other errors leave the current token.
            if (e.status == 401) access = null
            throw e
        }
    }

    private fun <T> withSession(block: () -> T): T {
        // Refreshes first when no access token is in memory, e.g. after a process start with only
        // a stored refresh token.
        if (access == null) refresh(null)
        // The token is captured before block runs so that refresh can tell whether another thread
        // has already replaced it.
        val used = access
        return try {
            block()
        } catch (e: ApiException) {
            if (e.status != 401) throw e
            // There is only one retry; a second 401 from block propagates to the caller.
            refresh(used)
            block()
        }
    }

    override fun call(path: String, method: String, body: JSONObject?, idempotencyKey: String?): JSONObject =
        withSession { send(path, method, body, auth = true, idempotencyKey) }

    override fun list(path: String): JSONArray = withSession {
        val b = Request.Builder().url("$BASE$path").get()
        access?.let { b.header("Authorization", "Bearer $it") }
        // The error mapping matches parse, but a successful body must be a JSON array, and an
        // empty one makes JSONArray throw.
        http.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                val code = runCatching { JSONObject(text).getString("code") }
                    .getOrDefault("server_error")
                throw ApiException(r.code, code)
            }
            JSONArray(text)
        }
    }

    // The body streams and reports the bytes that leave
    override suspend fun put(url: String, data: ByteArray, length: Int, onSent: (Long) -> Unit): String {
        val body = PartBody(data, length, onSent)
        val request = Request.Builder().url(url).put(body).build()
        return http.newCall(request).await().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "storage_refused")
            r.header("ETag") ?: throw IOException("no ETag from the storage")
        }
    }

    private fun send(path: String, method: String, body: JSONObject?, auth: Boolean, idempotencyKey: String? = null): JSONObject {
        val b = Request.Builder().url("$BASE$path")
        // Requests with auth false, such as sign-in, never carry a token even when one is held.
        if (auth) access?.let { b.header("Authorization", "Bearer $it") }
        idempotencyKey?.let { b.header("Idempotency-Key", it) }
        // Every method except GET sends a JSON body, an empty object when none is given, because
        // OkHttp rejects POST and PUT without one; DELETE also sends {}.
        if (method == "GET") b.get() else b.method(method, (body ?: JSONObject()).toString().toRequestBody(json))
        return http.newCall(b.build()).execute().use { parse(it) }
    }

    /**
     * The error code comes from the JSON field code; a body that is not JSON or has no code gives
     * server_error. An empty success body becomes an empty object.
     */
    private fun parse(r: Response): JSONObject {
        val text = r.body?.string().orEmpty()
        if (!r.isSuccessful) {
            val code = runCatching { JSONObject(text).getString("code") }.getOrDefault("server_error")
            throw ApiException(r.code, code)
        }
        return if (text.isEmpty()) JSONObject() else JSONObject(text)
    }

    companion object {
        private val BASE = BuildConfig.API_BASE_URL

        @Volatile private var one: Api? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists.
         * applicationContext keeps the instance from holding an Activity for the life of the
         * process.
         */
        fun get(context: Context): Api = one ?: synchronized(this) {
            one ?: Api(context.applicationContext).also { one = it }
        }
    }
}
