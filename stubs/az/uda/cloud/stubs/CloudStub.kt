// STAND-IN (server): the cloud service that the app talks to, on loopback with an ephemeral port:
// accounts and sessions, space and plans, payments (unpaid until a test marks them paid), profile
// and avatar, links, the media listing with bin, previews and signed download addresses, multipart
// uploads with a SHA-256 check, Wi-Fi transfer receivers and tickets, and the update manifest/APK.
// Everything is kept in memory.
package az.uda.cloud.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CloudStub {
    // Settings a test may change.
    @Volatile var registrationOpen = true
    @Volatile var inviteRequired = false
    @Volatile var freeLimitBytes = 5L shl 30
    @Volatile var partSize = 4L shl 20
    @Volatile var uploadTtlMs = usualUploadTtlMs
    /** A second code for the same address within this time is held back ("sent": false). */
    @Volatile var codeIntervalMs = 30_000L
    // Plain values the logic reads.
    /** An upload's lifetime unless a test or step changes it. */
    const val usualUploadTtlMs = 24 * 3_600_000L
    private const val inviteCode = "UDA-INVITE"
    private const val emailSignup = true
    private const val cardPayment = true
    private const val googleClientId = "uda-stub.apps.googleusercontent.com"
    private const val accessTtlMs = 15 * 60_000L
    private const val ticketTtlMs = 24 * 3_600_000L

    private var server: HttpServer? = null
    private var port = 0
    lateinit var base: String
        private set

    /** Starts the server once (again on its port after [stop]); later calls return the running one. */
    @Synchronized
    fun start(): CloudStub {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "cloud-stub").apply { isDaemon = true } }
            s.createContext("/") { ex -> handle(ex) }
            s.start()
            port = s.address.port
            base = "http://127.0.0.1:$port/cloud"
            server = s
        }
        return this
    }

    /** Stops listening: until the next [start] the app finds nothing at its address. */
    @Synchronized
    fun stop() { server?.stop(0); server = null }

    // ---- state ----
    private class User(val id: String, var email: String?, var phone: String?, var password: String?) {
        var first: String? = null; var last: String? = null; var avatar: ByteArray? = null
        var planId: String? = null; var planUntil: Instant? = null
    }
    private class Session(val id: String, val user: User, val device: String) { var alive = true }
    private class Refresh(val session: Session) { var op: String? = null; var answer: JSONObject? = null }
    private class Access(val session: Session, val until: Long)
    private class Node(
        val id: String, val user: User, val name: String, val size: Long, val sha: String, val version: String,
        val mime: String, val capturedAt: String?, val modifiedAt: String?, val folder: String?, val created: Instant,
    ) { var trashedAt: Instant? = null; var preview: ByteArray? = null }
    private class Upload(
        val id: String, val user: User, val key: String?, val sha: String, val size: Long, val o: JSONObject,
        val partSize: Long, val created: Long,
    ) {
        val parts = sortedMapOf<Int, ByteArray>(); val etags = mutableMapOf<Int, String>()
        var state = "uploading"; var code: String? = null; var node: Node? = null
        val count get() = if (size == 0L) 0 else ((size + partSize - 1) / partSize).toInt()
    }
    private class Link(val id: String, val token: String, val node: Node, val created: Instant, val until: Instant?)
    private class Order(val id: String, val user: User, val plan: JSONObject, val months: Int) { var paid = false }
    private class Computer(val id: String, val name: String, val addresses: List<String>)
    private class Code(val code: String, val purpose: String, val at: Long)
    private class Fail(val status: Int, val code: String) : Exception(code)

    private val lock = Any()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private var seq = 0
    private val users = mutableListOf<User>()
    private val refreshes = HashMap<String, Refresh>()
    private val accesses = HashMap<String, Access>()
    private val nodes = LinkedHashMap<String, Node>()
    private val blobs = HashMap<String, ByteArray>()
    private val uploads = HashMap<String, Upload>()
    private val links = LinkedHashMap<String, Link>()
    private val orders = HashMap<String, Order>()
    private val computers = mutableListOf<Computer>()
    private val codes = HashMap<String, Code>()
    private var release = JSONObject()
    private var apk = ByteArray(0)

    private val plans: List<JSONObject> get() = listOf(
        JSONObject().put("id", "plus").put("name", "Плюс").put("limitBytes", 100L shl 30).put("priceAzn", 2.99)
            .put("oldPriceAzn", 3.99).put("discountPercent", 25)
            .put("discountUntil", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS).toString())
            .put("features", JSONArray(listOf("100 ГБ для фото и видео", "Ссылки на файлы"))),
        JSONObject().put("id", "max").put("name", "Максимум").put("limitBytes", 1L shl 40).put("priceAzn", 9.99)
            .put("oldPriceAzn", JSONObject.NULL).put("discountPercent", 0).put("discountUntil", JSONObject.NULL)
            .put("features", JSONArray(listOf("1 ТБ для фото и видео", "Ссылки на файлы", "Отправка на компьютер"))),
    )

    init { publish(az.uda.cloud.BuildConfig.VERSION_CODE, "uda-cloud stand-in apk".toByteArray(), az.uda.cloud.BuildConfig.VERSION_NAME) }

    // ---- for tests ----
    /** The last code "mailed" to this address, or null. */
    fun lastCode(email: String): String? = synchronized(lock) { codes[email.trim().lowercase()]?.code }

    /** Marks an order paid: the buyer's plan becomes the order's plan for its months. */
    fun markPaid(orderId: String) = synchronized(lock) {
        val o = orders[orderId] ?: throw IllegalArgumentException("no order $orderId")
        if (o.paid) return@synchronized
        o.paid = true
        val u = o.user
        val from = u.planUntil?.takeIf { u.planId == o.plan.getString("id") && it.isAfter(Instant.now()) } ?: Instant.now()
        u.planId = o.plan.getString("id")
        u.planUntil = from.atZone(ZoneOffset.UTC).plusMonths(o.months.toLong()).toInstant().truncatedTo(ChronoUnit.SECONDS)
    }

    /** Publishes a release: the manifest then names this version, size and SHA-256, and the APK is these bytes. */
    fun publish(versionCode: Int, apk: ByteArray, versionName: String = "0.$versionCode") = synchronized(lock) {
        this.apk = apk
        release = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("size", apk.size.toLong()).put("sha256", hex(sha256(apk)))
    }

    /** Registers a computer that receives Wi-Fi transfers at host:port. */
    fun addComputer(name: String, host: String, port: Int, id: String) = synchronized(lock) {
        computers.removeAll { it.id == id }
        computers += Computer(id, name, listOf("$host:$port"))
    }

    /** Whether the ticket was signed here, is unexpired and (when given) is for this receiver. */
    fun ticketValid(ticket: String, receiverId: String? = null): Boolean {
        val claims = ticketClaims(ticket) ?: return false
        return receiverId == null || claims.optString("receiverId") == receiverId
    }

    /** The signed contents of a valid ticket (receiverId, userId, account, deviceId, deviceName, exp), else null. */
    fun ticketClaims(ticket: String): JSONObject? = runCatching {
        val (body, sig) = ticket.split('.').also { require(it.size == 2) }
        if (!MessageDigest.isEqual(sign(body).toByteArray(), sig.toByteArray())) return null
        JSONObject(String(Base64.getUrlDecoder().decode(body))).takeIf { it.getLong("exp") > System.currentTimeMillis() }
    }.getOrNull()

    /** Adds an account directly; returns its id. */
    fun addUser(email: String?, phone: String?, password: String?): String = synchronized(lock) { newUser(email, phone, password).id }

    /** Makes every access token stale, so the app's next call refreshes its session. */
    fun expireAccessTokens() = synchronized(lock) { accesses.clear() }

    /** The stored bytes of a content hash, or null. */
    fun stored(sha256: String): ByteArray? = synchronized(lock) { blobs[sha256] }

    /** Puts a file into the newest account's cloud, as a verified upload would; returns its node id. */
    fun addFile(name: String, bytes: ByteArray, mime: String, capturedAt: String? = null, preview: ByteArray? = null): String = synchronized(lock) {
        val u = users.last()
        val sha = hex(sha256(bytes)).also { blobs[it] = bytes }
        newNode(u, JSONObject().put("name", name).put("mime", mime).put("capturedAt", capturedAt ?: JSONObject.NULL), sha, bytes.size.toLong())
            .also { it.preview = preview }.id
    }

    /** Clears accounts, sessions, files, uploads, links, orders and codes, and puts the settings and the release back
     *  to their defaults. The registered computers stay (their stand-in registers itself once per run). */
    fun reset() = synchronized(lock) {
        users.clear(); refreshes.clear(); accesses.clear(); nodes.clear(); blobs.clear(); uploads.clear()
        links.clear(); orders.clear(); codes.clear()
        registrationOpen = true; inviteRequired = false; freeLimitBytes = 5L shl 30; partSize = 4L shl 20
        uploadTtlMs = usualUploadTtlMs; codeIntervalMs = 30_000L
        publish(az.uda.cloud.BuildConfig.VERSION_CODE, "uda-cloud stand-in apk".toByteArray(), az.uda.cloud.BuildConfig.VERSION_NAME)
    }

    // ---- HTTP ----
    private class Req(val ex: HttpExchange, val path: String, val query: Map<String, String>) {
        val method: String = ex.requestMethod
        val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
        val json: JSONObject by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes)) }
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    }
    private class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    private fun ok(o: Any = JSONObject()) = Reply(200, o.toString().toByteArray(), "application/json; charset=utf-8")
    private fun fail(status: Int, code: String): Nothing = throw Fail(status, code)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestURI.rawPath
            if (System.getProperty("uda.trace") != null) println("cloud: ${ex.requestMethod} ${ex.requestURI}")
            if (!raw.startsWith("/cloud/")) fail(404, "not_found")
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val r = Req(ex, raw.removePrefix("/cloud"), query)
            r.bytes
            synchronized(lock) { route(r) }
        } catch (e: Fail) {
            Reply(e.status, JSONObject().put("code", e.code).toString().toByteArray(), "application/json")
        } catch (e: JSONException) {
            Reply(400, JSONObject().put("code", "bad_request").toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, JSONObject().put("code", "server_error").toString().toByteArray(), "application/json")
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        val empty = reply.body.isEmpty()
        ex.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong())
        if (!empty) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun route(r: Req): Reply {
        val p = r.path.trim('/').split('/')
        val m = r.method
        fun at(vararg s: String) = matches(p, s)
        return when {
            m == "GET" && at("updates", "uda-cloud.json") -> ok(release)
            m == "GET" && at("updates", "uda-cloud.apk") -> Reply(200, apk, "application/vnd.android.package-archive")
            m == "GET" && at("blob", "*") -> blob(r, p[1])
            m == "PUT" && at("store", "*", "*") -> storePart(r, p[1], p[2])
            m == "GET" && at("pay", "*") -> orders[p[1]]?.let {
                Reply(200, "<html><body><h1>Оплата заказа ${it.id}</h1><p>${it.plan.getString("name")}, ${it.months} мес.</p></body></html>".toByteArray(), "text/html; charset=utf-8")
            } ?: fail(404, "not_found")
            p.firstOrNull() != "v1" -> fail(404, "not_found")
            m == "GET" && at("v1", "handshake") -> ok(JSONObject().put("registrationOpen", registrationOpen)
                .put("inviteRequired", inviteRequired).put("emailSignup", emailSignup)
                .put("googleClientId", googleClientId).put("cardPayment", cardPayment))
            m == "POST" && at("v1", "auth", "login") -> login(r.json)
            m == "POST" && at("v1", "auth", "register") -> registerPhone(r.json)
            m == "POST" && at("v1", "auth", "register", "email") -> registerEmail(r.json)
            m == "POST" && at("v1", "auth", "email", "code") -> emailCode(r.json)
            m == "POST" && at("v1", "auth", "reset") -> resetPassword(r.json)
            m == "POST" && at("v1", "auth", "google") -> google(r.json)
            m == "POST" && at("v1", "auth", "refresh") -> refresh(r.json)
            else -> authed(r, p, m)
        }
    }

    private fun matches(p: List<String>, s: Array<out String>) = p.size == s.size && s.indices.all { s[it] == "*" || s[it] == p[it] }

    private fun authed(r: Req, p: List<String>, m: String): Reply {
        fun at(vararg s: String) = matches(p, s)
        val session = session(r)
        val u = session.user
        return when {
            m == "POST" && at("v1", "auth", "logout") -> { end(session); ok() }
            m == "POST" && at("v1", "auth", "logout-all") -> { sessionsOf(u).forEach(::end); ok() }
            m == "GET" && at("v1", "me") -> ok(space(u))
            m == "GET" && at("v1", "plans") -> ok(JSONArray(plans))
            m == "POST" && at("v1", "plans", "*", "buy") -> buy(u, p[2], r.json)
            m == "GET" && at("v1", "payments", "*") -> payment(u, p[2])
            m == "GET" && at("v1", "profile") -> ok(JSONObject().put("phone", u.phone ?: JSONObject.NULL)
                .put("email", u.email ?: JSONObject.NULL).put("firstName", u.first ?: JSONObject.NULL)
                .put("lastName", u.last ?: JSONObject.NULL).put("hasAvatar", u.avatar != null).put("hasPassword", u.password != null))
            m == "PUT" && at("v1", "profile") -> {
                u.first = r.json.optString("firstName").trim().ifEmpty { null }
                u.last = r.json.optString("lastName").trim().ifEmpty { null }
                ok()
            }
            m == "GET" && at("v1", "profile", "avatar") -> u.avatar?.let { Reply(200, it, "image/jpeg") } ?: fail(404, "not_found")
            m == "PUT" && at("v1", "profile", "avatar") -> {
                if (r.bytes.isEmpty()) fail(400, "bad_request")
                u.avatar = r.bytes; ok(JSONObject().put("hasAvatar", true))
            }
            m == "DELETE" && at("v1", "profile", "avatar") -> { u.avatar = null; ok() }
            m == "GET" && at("v1", "account", "contacts") -> ok(JSONObject().put("email", u.email ?: JSONObject.NULL)
                .put("phones", JSONArray(listOfNotNull(u.phone).map { JSONObject().put("phoneNumber", it) })))
            m == "POST" && at("v1", "account", "password") -> {
                checkPassword(u, r.json.optString("password"))
                u.password = r.json.getString("newPassword"); ok()
            }
            m == "POST" && at("v1", "account", "phone") -> {
                checkPassword(u, r.json.optString("password"))
                val phone = r.json.getString("phone")
                if (users.any { it !== u && it.phone != null && key(it.phone!!) == key(phone) }) fail(409, "phone_taken")
                u.phone = phone; ok()
            }
            m == "POST" && at("v1", "account", "delete") -> { checkPassword(u, r.json.optString("password")); deleteUser(u); ok() }
            m == "GET" && (at("v1", "media") || at("v1", "trash")) -> listing(u, p[1] == "trash", r.query)
            m == "POST" && at("v1", "media", "purge") -> purge(u, r.json)
            m == "POST" && at("v1", "nodes", "*", "trash") -> { node(u, p[2]).trashedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS); ok() }
            m == "POST" && at("v1", "nodes", "*", "restore") -> { node(u, p[2]).trashedAt = null; ok() }
            m == "GET" && at("v1", "nodes", "*", "preview") -> node(u, p[2]).preview?.let { Reply(200, it, "image/jpeg") } ?: fail(404, "not_found")
            m == "PUT" && at("v1", "nodes", "*", "preview") -> {
                if (r.bytes.isEmpty()) fail(400, "bad_request")
                node(u, p[2]).preview = r.bytes; ok(JSONObject().put("hasPreview", true))
            }
            m == "GET" && at("v1", "versions", "*", "download") -> {
                val n = nodes.values.firstOrNull { it.user === u && it.version == p[2] } ?: fail(404, "not_found")
                val exp = System.currentTimeMillis() + 3_600_000
                val dl = if (r.query["inline"] == "true") "0" else "1"
                ok(JSONObject().put("url", "$base/blob/${n.version}?dl=$dl&exp=$exp&sig=${sign("blob/${n.version}/$dl/$exp")}")
                    .put("expiresAt", iso(exp)))
            }
            m == "GET" && at("v1", "shares") -> ok(JSONArray(links.values.filter { it.node.user === u }.map(::linkJson)))
            m == "POST" && at("v1", "shares") -> {
                val n = node(u, r.json.getString("nodeId"))
                val days = if (r.json.isNull("days")) null else r.json.getInt("days")
                val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
                val l = Link("sh-${++seq}", token(), n, now, days?.let { now.plus(it.toLong(), ChronoUnit.DAYS) })
                links[l.id] = l
                ok(linkJson(l))
            }
            m == "DELETE" && at("v1", "shares", "*") -> {
                links[p[2]]?.takeIf { it.node.user === u } ?: fail(404, "not_found")
                links.remove(p[2]); ok()
            }
            m == "POST" && at("v1", "uploads") -> createUpload(u, r.json, r.header("Idempotency-Key"))
            m == "GET" && at("v1", "uploads", "*") -> ok(view(upload(u, p[2])))
            m == "POST" && at("v1", "uploads", "*", "parts", "*") -> partAddress(upload(u, p[2]), p[4])
            m == "POST" && at("v1", "uploads", "*", "complete") -> complete(upload(u, p[2]), r.json)
            m == "GET" && at("v1", "transfer", "receivers") -> ok(JSONArray(computers.map {
                JSONObject().put("id", it.id).put("name", it.name).put("addresses", JSONArray(it.addresses))
            }))
            m == "POST" && at("v1", "transfer", "tickets") -> ticket(u, r.json)
            else -> fail(404, "not_found")
        }
    }

    // ---- accounts ----
    private fun key(account: String) = if (account.contains('@')) account.trim().lowercase() else account.filter { it.isDigit() }
    private fun byEmail(email: String) = users.firstOrNull { it.email != null && it.email == key(email) }
    private fun byPhone(phone: String) = users.firstOrNull { it.phone != null && key(it.phone!!) == key(phone) }

    private fun newUser(email: String?, phone: String?, password: String?): User {
        if (email != null && byEmail(email) != null) fail(409, "email_taken")
        if (phone != null && byPhone(phone) != null) fail(409, "phone_taken")
        return User("u-${++seq}", email?.let(::key), phone, password).also { users += it }
    }

    private fun mayRegister(o: JSONObject) {
        if (!registrationOpen) fail(403, "registration_closed")
        if (inviteRequired && o.optString("inviteCode").trim() != inviteCode) fail(403, "invite_invalid")
    }

    private fun signIn(u: User, device: String): Reply = ok(pair(Session("s-${++seq}", u, device)))

    private fun pair(s: Session): JSONObject {
        val access = token(); val refresh = token()
        accesses[access] = Access(s, System.currentTimeMillis() + accessTtlMs)
        refreshes[refresh] = Refresh(s)
        return JSONObject().put("accessToken", access).put("refreshToken", refresh)
            .put("expiresIn", accessTtlMs / 1000).put("userId", s.user.id)
    }

    private fun login(o: JSONObject): Reply {
        val u = when {
            o.has("email") -> byEmail(o.getString("email"))
            o.has("phone") -> byPhone(o.getString("phone"))
            else -> null
        }
        if (u?.password == null || u.password != o.optString("password")) fail(401, "auth_invalid_credentials")
        return signIn(u, o.optString("deviceName"))
    }

    private fun registerPhone(o: JSONObject): Reply {
        mayRegister(o)
        return signIn(newUser(null, o.getString("phone"), o.getString("password")), o.optString("deviceName"))
    }

    private fun takeCode(email: String, code: String, purpose: String) {
        val c = codes[key(email)]
        if (c == null || c.purpose != purpose || c.code != code.trim()) fail(400, "code_invalid")
        codes.remove(key(email))
    }

    private fun registerEmail(o: JSONObject): Reply {
        mayRegister(o)
        if (!emailSignup) fail(403, "email_signup_closed")
        val email = o.getString("email")
        takeCode(email, o.getString("code"), "register")
        return signIn(newUser(email, null, o.getString("password")), o.optString("deviceName"))
    }

    private fun emailCode(o: JSONObject): Reply {
        val email = key(o.getString("email"))
        if (!email.contains('@')) fail(400, "email_invalid")
        val purpose = o.optString("purpose", "register")
        when (purpose) {
            "register" -> { if (!emailSignup) fail(403, "email_signup_closed"); if (byEmail(email) != null) fail(409, "email_taken") }
            else -> if (byEmail(email) == null) fail(404, "not_found")
        }
        val last = codes[email]
        if (last != null && last.purpose == purpose && System.currentTimeMillis() - last.at < codeIntervalMs) return ok(JSONObject().put("sent", false))
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = Code(code, purpose, System.currentTimeMillis())
        // No letter goes out here, unlike the service, whose "sent": true means one was mailed:
        // the code is only printed to standard output, and tests read it back through lastCode.
        println("mail to $email: code $code")
        return ok(JSONObject().put("sent", true))
    }

    private fun resetPassword(o: JSONObject): Reply {
        val email = o.getString("email")
        val u = byEmail(email) ?: fail(404, "not_found")
        takeCode(email, o.getString("code"), "reset")
        u.password = o.getString("newPassword")
        sessionsOf(u).forEach(::end)
        return ok()
    }

    private fun google(o: JSONObject): Reply {
        val claims = runCatching {
            // Only the payload segment of the credential is decoded, and only its aud and email
            // are read. Its signature and expiry are not checked here, though a standard Google ID
            // token verifier checks both.
            JSONObject(String(Base64.getUrlDecoder().decode(o.getString("credential").split('.')[1])))
        }.getOrNull()?.takeIf { it.optString("aud") == googleClientId } ?: fail(401, "google_token_invalid")
        val email = claims.optString("email").takeIf { it.contains('@') } ?: fail(401, "google_token_invalid")
        val u = byEmail(email) ?: run { mayRegister(o); newUser(email, null, null) }
        return signIn(u, o.optString("deviceName"))
    }

    private fun refresh(o: JSONObject): Reply {
        val r = refreshes[o.getString("refreshToken")]
        if (r == null || !r.session.alive) fail(401, "auth_refresh_invalid")
        val op = o.getString("operationId")
        r.op?.let { used ->
            if (used == op) return ok(r.answer!!)
            end(r.session) // a reused token ends its session
            fail(401, "auth_refresh_invalid")
        }
        r.op = op
        r.answer = pair(r.session)
        return ok(r.answer!!)
    }

    private fun session(r: Req): Session {
        val token = r.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: fail(401, "auth_required")
        val a = accesses[token] ?: fail(401, "auth_token_invalid")
        if (a.until < System.currentTimeMillis() || !a.session.alive) { accesses.remove(token); fail(401, "auth_token_expired") }
        return a.session
    }

    private fun sessionsOf(u: User) = (accesses.values.map { it.session } + refreshes.values.map { it.session }).filter { it.user === u }.toSet()

    private fun end(s: Session) {
        s.alive = false
        accesses.values.removeAll { it.session === s }
        refreshes.values.removeAll { it.session === s }
    }

    private fun checkPassword(u: User, password: String) {
        if (u.password != null && u.password != password) fail(403, "auth_invalid_credentials")
    }

    private fun deleteUser(u: User) {
        sessionsOf(u).forEach(::end)
        purgeNodes(nodes.values.filter { it.user === u })
        uploads.values.removeAll { it.user === u }
        orders.values.removeAll { it.user === u }
        users.remove(u)
    }

    // ---- space, plans, payments ----
    private fun planOf(u: User): JSONObject? =
        if (u.planUntil?.isAfter(Instant.now()) == true) plans.firstOrNull { it.getString("id") == u.planId } else null

    private fun used(u: User) = nodes.values.filter { it.user === u }.sumOf { it.size }

    private fun space(u: User): JSONObject {
        val trash = nodes.values.filter { it.user === u && it.trashedAt != null }
        val plan = planOf(u)
        return JSONObject().put("usedBytes", used(u)).put("limitBytes", plan?.getLong("limitBytes") ?: freeLimitBytes)
            .put("trashCount", trash.size).put("trashBytes", trash.sumOf { it.size })
            .put("plan", plan?.getString("name") ?: JSONObject.NULL)
            .put("planUntil", if (plan != null) u.planUntil.toString() else JSONObject.NULL)
    }

    private fun buy(u: User, planId: String, o: JSONObject): Reply {
        val plan = plans.firstOrNull { it.getString("id") == planId } ?: fail(404, "not_found")
        val months = o.optInt("months", 1)
        if (months !in 1..36) fail(400, "months_invalid")
        val order = Order("ord-${++seq}-${token().take(6)}", u, plan, months)
        orders[order.id] = order
        return ok(JSONObject().put("orderId", order.id).put("payUrl", "$base/pay/${order.id}")
            .put("amountAzn", Math.round(plan.getDouble("priceAzn") * months * 100) / 100.0))
    }

    private fun payment(u: User, id: String): Reply {
        val o = orders[id]?.takeIf { it.user === u } ?: fail(404, "not_found")
        return ok(JSONObject().put("orderId", o.id).put("status", if (o.paid) "paid" else "new").put("granted", o.paid)
            .put("planId", o.plan.getString("id")).put("plan", o.plan.getString("name")).put("months", o.months)
            .put("planUntil", if (o.paid) u.planUntil.toString() else JSONObject.NULL))
    }

    // ---- media ----
    private fun node(u: User, id: String) = nodes[id]?.takeIf { it.user === u } ?: fail(404, "not_found")

    private fun nodeJson(n: Node) = JSONObject().put("nodeId", n.id).put("name", n.name).put("size", n.size)
        .put("sha256", n.sha).put("versionId", n.version).put("mime", n.mime)
        .put("capturedAt", n.capturedAt ?: JSONObject.NULL).put("modifiedAt", n.modifiedAt ?: JSONObject.NULL)
        .put("createdAt", n.created.toString()).put("hasPreview", n.preview != null)
        .put("folder", n.folder ?: JSONObject.NULL).put("trashedAt", n.trashedAt?.toString() ?: JSONObject.NULL)

    private fun listing(u: User, trash: Boolean, q: Map<String, String>): Reply {
        val all = nodes.values.filter { it.user === u && (it.trashedAt != null) == trash }
        val taken = compareBy<Node>({ it.capturedAt ?: it.created.toString() }, { it.id })
        val sorted = when (q["sort"]) {
            "size_desc" -> all.sortedWith(compareByDescending<Node> { it.size }.thenBy { it.id })
            "size_asc" -> all.sortedWith(compareBy<Node> { it.size }.thenBy { it.id })
            "date_asc" -> all.sortedWith(taken)
            "name" -> all.sortedBy { it.name }
            else -> all.sortedWith(taken.reversed())
        }
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = (q["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 500)
        return ok(JSONArray(sorted.drop(offset).take(limit).map(::nodeJson)))
    }

    private fun purgeNodes(list: List<Node>): Long {
        list.forEach { n -> nodes.remove(n.id); links.values.removeAll { it.node === n } }
        list.map { it.sha }.toSet().filter { sha -> nodes.values.none { it.sha == sha } }.forEach { blobs.remove(it) }
        return list.sumOf { it.size }
    }

    private fun purge(u: User, o: JSONObject): Reply {
        val list = if (o.optBoolean("trash")) nodes.values.filter { it.user === u && it.trashedAt != null }
        else o.getJSONArray("nodeIds").let { a -> (0 until a.length()).mapNotNull { nodes[a.getString(it)]?.takeIf { n -> n.user === u } } }.distinct()
        val freed = purgeNodes(list)
        return ok(JSONObject().put("purgedCount", list.size).put("freedBytes", freed))
    }

    private fun blob(r: Req, version: String): Reply {
        val dl = r.query["dl"] ?: "0"
        val exp = r.query["exp"]?.toLongOrNull() ?: 0
        if (r.query["sig"] != sign("blob/$version/$dl/$exp") || exp < System.currentTimeMillis()) fail(403, "storage_refused")
        val n = nodes.values.firstOrNull { it.version == version } ?: fail(404, "not_found")
        return ranged(r, blobs.getValue(n.sha), n.mime, (if (dl == "1") "attachment" else "inline") + "; filename=\"${n.name}\"")
    }

    private fun ranged(r: Req, data: ByteArray, mime: String, disposition: String): Reply {
        val headers = mutableMapOf("Accept-Ranges" to "bytes", "Content-Disposition" to disposition)
        val range = r.header("Range")?.removePrefix("bytes=") ?: return Reply(200, data, mime, headers)
        val from = range.substringBefore('-').toLongOrNull() ?: 0
        val to = range.substringAfter('-').toLongOrNull()?.coerceAtMost(data.size - 1L) ?: (data.size - 1L)
        if (from > to || from >= data.size) fail(416, "range_invalid")
        headers["Content-Range"] = "bytes $from-$to/${data.size}"
        return Reply(206, data.copyOfRange(from.toInt(), to.toInt() + 1), mime, headers)
    }

    private fun linkJson(l: Link) = JSONObject().put("id", l.id).put("nodeId", l.node.id).put("name", l.node.name)
        .put("url", "$base/s/${l.token}").put("createdAt", l.created.toString())
        .put("expiresAt", l.until?.toString() ?: JSONObject.NULL).put("downloads", 0)
        .put("inTrash", l.node.trashedAt != null)

    // ---- uploads ----
    private fun upload(u: User, id: String) = uploads[id]?.takeIf { it.user === u } ?: fail(404, "upload_not_found")

    private fun state(up: Upload): String {
        if (up.state == "uploading" && System.currentTimeMillis() - up.created > uploadTtlMs) { up.state = "expired"; up.parts.clear() }
        return up.state
    }

    private fun view(up: Upload) = JSONObject().put("uploadId", up.id).put("state", state(up)).put("partSize", up.partSize)
        .put("partCount", up.count).put("code", up.code ?: JSONObject.NULL).put("nodeId", up.node?.id ?: JSONObject.NULL)
        .put("expiresAt", iso(up.created + uploadTtlMs))
        .put("parts", JSONArray(up.parts.map { (n, b) -> JSONObject().put("number", n).put("size", b.size.toLong()).put("etag", up.etags[n]) }))

    private fun newNode(u: User, o: JSONObject, sha: String, size: Long): Node {
        fun text(k: String) = if (o.isNull(k)) null else o.optString(k).ifEmpty { null }
        val id = "n-${++seq}"
        return Node(id, u, text("name") ?: "file", size, sha, "v-$id", text("mime") ?: text("type") ?: "application/octet-stream",
            text("capturedAt"), text("modifiedAt"), text("folder"), Instant.now().truncatedTo(ChronoUnit.SECONDS)).also { nodes[id] = it }
    }

    private fun createUpload(u: User, o: JSONObject, key: String?): Reply {
        key?.let { k -> uploads.values.firstOrNull { it.user === u && it.key == k }?.let { return ok(view(it)) } }
        val sha = o.getString("sha256").lowercase()
        val size = o.getLong("size")
        if (!sha.matches(Regex("[0-9a-f]{64}")) || size < 0) fail(400, "bad_request")
        val up = Upload("up-${++seq}-${token().take(6)}", u, key, sha, size, o, partSize, System.currentTimeMillis())
        val mine = nodes.values.filter { it.user === u && it.sha == sha }
        val live = mine.firstOrNull { it.trashedAt == null } ?: mine.firstOrNull()?.also { it.trashedAt = null }
        if (live == null && used(u) + size > (planOf(u)?.getLong("limitBytes") ?: freeLimitBytes)) fail(403, "quota_exceeded")
        if (live != null || blobs.containsKey(sha)) {
            up.node = live ?: newNode(u, o, sha, size)
            up.state = "verified"
        }
        uploads[up.id] = up
        return ok(view(up))
    }

    private fun partAddress(up: Upload, number: String): Reply {
        val n = number.toIntOrNull()?.takeIf { it in 1..up.count } ?: fail(400, "part_invalid")
        if (state(up) == "expired") fail(410, "upload_expired")
        if (up.state != "uploading") fail(409, "upload_not_open")
        val exp = System.currentTimeMillis() + 3_600_000
        return ok(JSONObject().put("url", "$base/store/${up.id}/$n?exp=$exp&sig=${sign("store/${up.id}/$n/$exp")}").put("expiresAt", iso(exp)))
    }

    private fun storePart(r: Req, id: String, number: String): Reply {
        val exp = r.query["exp"]?.toLongOrNull() ?: 0
        if (r.query["sig"] != sign("store/$id/$number/$exp") || exp < System.currentTimeMillis()) fail(403, "storage_refused")
        val up = uploads[id] ?: fail(404, "upload_not_found")
        val n = number.toInt()
        if (state(up) == "expired") fail(410, "upload_expired")
        if (up.state != "uploading") fail(409, "upload_not_open")
        if (r.bytes.size.toLong() != minOf(up.partSize, up.size - (n - 1) * up.partSize)) fail(400, "part_size_wrong")
        up.parts[n] = r.bytes
        val etag = "\"" + hex(MessageDigest.getInstance("MD5").digest(r.bytes)) + "\""
        up.etags[n] = etag
        return Reply(200, ByteArray(0), "application/octet-stream", mapOf("ETag" to etag))
    }

    private fun complete(up: Upload, o: JSONObject): Reply {
        if (state(up) == "expired") fail(410, "upload_expired")
        if (up.state != "uploading") return ok(view(up))
        val given = o.optJSONArray("parts") ?: JSONArray()
        val tags = (0 until given.length()).associate { given.getJSONObject(it).getInt("number") to given.getJSONObject(it).getString("etag").trim('"') }
        for (n in 1..up.count) if (up.parts[n] == null || tags[n] != up.etags[n]?.trim('"')) fail(409, "upload_incomplete")
        val joined = java.io.ByteArrayOutputStream().apply { up.parts.values.forEach { write(it) } }.toByteArray()
        up.parts.clear()
        if (joined.size.toLong() != up.size || hex(sha256(joined)) != up.sha) {
            up.state = "failed"; up.code = "verification_failed"
        } else {
            blobs[up.sha] = joined
            up.node = nodes.values.firstOrNull { it.user === up.user && it.sha == up.sha && it.trashedAt == null } ?: newNode(up.user, up.o, up.sha, up.size)
            up.state = "verified"
        }
        // The check is done; the answer says "verifying" and the upload's state gives the outcome.
        return ok(view(up).put("state", "verifying"))
    }

    // ---- Wi-Fi transfer ----
    private fun ticket(u: User, o: JSONObject): Reply {
        val c = computers.firstOrNull { it.id == o.getString("receiverId") } ?: fail(404, "not_found")
        val exp = System.currentTimeMillis() + ticketTtlMs
        val claims = JSONObject().put("receiverId", c.id).put("userId", u.id).put("account", u.email ?: u.phone)
            .put("deviceId", o.optString("deviceId")).put("deviceName", o.optString("deviceName")).put("exp", exp)
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray())
        return ok(JSONObject().put("ticket", "$body.${sign(body)}").put("expiresAt", iso(exp)))
    }

    // ---- small helpers ----
    private fun token(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
    private fun sign(text: String): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256"))
        Base64.getUrlEncoder().withoutPadding().encodeToString(doFinal(text.toByteArray()))
    }
}
