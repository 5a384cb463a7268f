// STAND-IN (computer): the computer on the same Wi-Fi that receives the phone's files, on loopback
// with an ephemeral port, under http://127.0.0.1:port/transfer/v1. It registers itself with the
// cloud stand-in, checks the cloud's tickets, takes batches (accepting them, or asking as its person
// would), stores resumable puts in a temp folder, checks each file's SHA-256 and refuses what is too
// large or does not fit on its disk. Tests steer it through the settings and handles.
package az.uda.cloud.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ComputerStub {
    // Settings a test may change.
    /** The person's answer to a new batch: "accept", or "ask" (waits for [accept]). */
    @Volatile var answer = "accept"
    @Volatile var name = "Домашний компьютер"
    // Plain values the logic reads.
    private const val freeBytes = Long.MAX_VALUE
    private const val maxFiles = 1000

    private var server: HttpServer? = null
    lateinit var address: String
        private set
    /** The id the cloud lists this computer under. */
    lateinit var receiverId: String
        private set
    /** The id of the batch made last, for [accept]. */
    @Volatile var lastBatch: String? = null
        private set

    private class Item(val name: String, val size: Long, val mime: String, val sha256: String)
    private class Batch(val id: String, val items: List<Item>, var state: String) {
        val done = BooleanArray(items.size)
    }
    private class Fail(val status: Int, val code: String, val received: Long? = null) : Exception(code)

    private val lock = Any()
    private var seq = 0
    private val batches = HashMap<String, Batch>()
    private val seenTickets = HashSet<String>()
    private val revoked = HashSet<String>()
    private val root: File = Files.createTempDirectory("uda-computer").toFile().apply { deleteOnExit() }
    private val parts = File(root, "parts")
    /** Where finished files land, under the names the phone gave. */
    val folder = File(root, "received")

    /** Starts the server once and lists it with the cloud stand-in; later calls return the running one. */
    @Synchronized
    fun start(): ComputerStub {
        if (server == null) {
            parts.mkdirs(); folder.mkdirs()
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "computer-stub").apply { isDaemon = true } }
            s.createContext("/transfer/v1") { ex -> handle(ex) }
            s.start()
            address = "127.0.0.1:${s.address.port}"
            server = s
            register()
        }
        return this
    }

    /** Lists this computer with the cloud again. */
    fun register() {
        receiverId = "pc-wifi"
        CloudStub.start().addComputer(name, "127.0.0.1", server!!.address.port, receiverId)
    }

    // Handles for tests.
    fun accept(batchId: String = lastBatch!!) = synchronized(lock) { batches[batchId]!!.state = "accepted" }
    /** Every ticket shown so far is refused from now on (401); a freshly issued one is taken. */
    fun revokeTickets() = synchronized(lock) { revoked += seenTickets; Unit }
    /** Finished files by name. */
    fun received(): Map<String, File> = (folder.listFiles() ?: emptyArray()).associateBy { it.name }
    fun bytes(name: String): ByteArray? = File(folder, name).takeIf { it.isFile }?.readBytes()

    /** Forgets all batches and files and puts the settings back. */
    fun reset(): Unit = synchronized(lock) {
        batches.clear(); revoked.clear(); seenTickets.clear(); lastBatch = null
        answer = "accept"
        listOf(parts, folder).forEach { dir -> dir.listFiles()?.forEach { it.delete() } }
    }

    // ---- HTTP ----
    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex)
        } catch (e: Fail) {
            e.status to JSONObject().put("code", e.code).apply { if (e.received != null) put("received", e.received.toLong()) }
        } catch (e: JSONException) {
            400 to JSONObject().put("code", "bad_request")
        } catch (e: Exception) {
            e.printStackTrace()
            500 to JSONObject().put("code", "server_error")
        }
        runCatching { ex.requestBody.use { it.transferTo(OutputStream.nullOutputStream()) } } // what a refused put still sends
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(ex: HttpExchange): JSONObject {
        val p = ex.requestURI.rawPath.removePrefix("/transfer/v1").trim('/').split('/')
        val m = ex.requestMethod
        if (m == "GET" && p == listOf("info")) return JSONObject().put("receiverId", receiverId)
        val ticket = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        synchronized(lock) {
            if (!CloudStub.ticketValid(ticket, receiverId) || ticket in revoked) throw Fail(401, "ticket_invalid")
            seenTickets += ticket
        }
        return when {
            m == "POST" && p == listOf("batches") -> create(JSONObject(String(ex.requestBody.readBytes())))
            m == "GET" && p.size == 2 && p[0] == "batches" -> synchronized(lock) { status(batch(p[1])) }
            m == "PUT" && p.size == 4 && p[0] == "batches" && p[2] == "files" -> {
                val offset = (ex.requestURI.rawQuery ?: "").split('&').firstOrNull { it.startsWith("offset=") }
                    ?.substringAfter('=')?.toLongOrNull() ?: throw Fail(400, "offset_missing")
                put(p[1], p[3].toIntOrNull() ?: throw Fail(400, "bad_index"), offset, ex)
            }
            else -> throw Fail(404, "not_found")
        }
    }

    private fun create(o: JSONObject): JSONObject = synchronized(lock) {
        if (o.optString("receiverId") != receiverId) throw Fail(400, "wrong_receiver")
        val a = o.getJSONArray("files")
        val items = List(a.length()) { a.getJSONObject(it).run { Item(getString("name"), getLong("size"), optString("mime"), getString("sha256").lowercase()) } }
        val total = items.sumOf { it.size }
        if (items.size > maxFiles) throw Fail(413, "too_large")
        if (total - items.sumOf { part(it).length() } > freeBytes) throw Fail(507, "disk_full")
        val b = Batch("b-${++seq}", items, if (answer == "ask") "waiting" else "accepted")
        batches[b.id] = b
        lastBatch = b.id
        JSONObject().put("id", b.id).put("state", b.state)
    }

    private fun batch(id: String): Batch = batches[id] ?: throw Fail(404, "batch_not_found")

    private fun status(b: Batch) = JSONObject().put("state", b.state)
        .put("received", JSONArray(b.items.indices.map { held(b, it) }))

    private fun part(it: Item) = File(parts, "${it.sha256}-${it.size}")
    private fun held(b: Batch, i: Int) = if (b.done[i]) b.items[i].size else part(b.items[i]).length()

    private fun put(batchId: String, index: Int, offset: Long, ex: HttpExchange): JSONObject {
        val (b, item) = synchronized(lock) {
            val b = batch(batchId)
            if (b.state != "accepted") throw Fail(409, "not_accepted")
            val item = b.items.getOrNull(index) ?: throw Fail(400, "bad_index")
            val held = held(b, index)
            if (offset != held) throw Fail(409, "offset_wrong", held)
            if (item.size - held > freeBytes) throw Fail(507, "disk_full")
            b to item
        }
        if (b.done[index]) return JSONObject().put("received", item.size)
        val file = part(item)
        FileOutputStream(file, true).use { ex.requestBody.transferTo(it) }
        synchronized(lock) {
            if (file.length() < item.size) return JSONObject().put("received", file.length())
            if (sha256(file) != item.sha256) {
                file.delete()
                throw Fail(422, "sha256_mismatch")
            }
            if (file.renameTo(target(item.name))) b.done[index] = true else throw Fail(500, "cannot_store")
            return JSONObject().put("received", item.size)
        }
    }

    /** The name the phone gave, or «name (2).ext» and so on when one is already taken. */
    private fun target(name: String): File {
        val safe = name.substringAfterLast('/').ifEmpty { "file" }
        var f = File(folder, safe)
        var n = 1
        while (f.exists()) f = File(folder, "${safe.substringBeforeLast('.')} (${++n})" + if ('.' in safe) ".${safe.substringAfterLast('.')}" else "")
        return f
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val buf = ByteArray(64 * 1024); while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
