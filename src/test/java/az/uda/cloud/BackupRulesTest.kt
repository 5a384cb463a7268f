package az.uda.cloud

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {
    private val bytes = "abcde".toByteArray()
    private fun item(n: Int, size: Long = 5, modified: Long = 1) = MediaItem("content://m/$n", "f$n.jpg", size, "image/jpeg", modified, null)

    /** An Engine over [db] whose cloud answers by path; the upload opens in parts of 2 bytes. */
    private fun engine(db: MediaDb, keys: MutableList<String?> = mutableListOf(), free: Long? = null, answer: (String) -> JSONObject = { JSONObject() }): Engine {
        val cloud = object : Cloud {
            override fun call(path: String, method: String, body: JSONObject?, idempotencyKey: String?): JSONObject {
                if (path == "/v1/uploads") keys += idempotencyKey
                return answer(path)
            }
            override suspend fun put(url: String, data: ByteArray, length: Int, onSent: (Long) -> Unit) = "etag"
        }
        return Engine(db, Uploader(cloud, { bytes.inputStream() }, db::log), {}, { 0L }, pause = {}, free = free)
    }

    private fun flow(polled: String): (String) -> JSONObject = { path ->
        when {
            path == "/v1/uploads" -> JSONObject().put("uploadId", "u1").put("state", "uploading").put("partSize", 2)
            path.contains("/parts/") -> JSONObject().put("url", "http://store/x")
            path.endsWith("/complete") -> JSONObject().put("state", "verifying")
            else -> JSONObject().put("state", polled)
        }
    }

    private val app by lazy { fresh() }

    private fun db(vararg items: MediaItem) = MediaDb.get(app).also { it.forget(); it.apply(items.toList()) }

    private fun state(db: MediaDb) = db.counts().let { listOf(it.pending, it.verifying, it.verified, it.failed, it.noSpace) }

    @Test
    fun reconcilePlansAddedChangedAndGone() {
        val known = listOf(Reconcile.Known("content://m/1", 5, 1), Reconcile.Known("content://m/2", 5, 1), Reconcile.Known("content://m/3", 5, 1))
        val plan = Reconcile.plan(known, listOf(item(1), item(2, modified = 2), item(4)))
        assertEquals(listOf(item(4)), plan.add)
        assertEquals(listOf(item(2, modified = 2)), plan.changed)
        assertEquals(listOf("content://m/3"), plan.gone)
    }

    @Test
    fun partsRules() {
        assertEquals(listOf(2, 3), Parts.missing(3, 4, 10, mapOf(1 to 4L, 2 to 3L)))
        assertEquals(2, Parts.length(3, 4, 10))
        assertEquals("android-ab-10", Parts.idempotencyKey("ab", 10, 0))
        assertEquals("android-ab-10-r2", Parts.idempotencyKey("ab", 10, 2))
        assertEquals("00ff7f", Parts.hex(byteArrayOf(0, -1, 127)))
        assertEquals("1.5 МиБ", Parts.mib(1572864)); assertEquals("1.5 МБ", Parts.mb(1500000))
    }

    @Test
    fun failuresReact() {
        assertEquals(Reaction.NO_SPACE, Failures.react(ApiException(401, "quota_exceeded")))
        assertEquals(Reaction.SIGN_IN, Failures.react(ApiException(401, "unauthorized")))
        assertEquals(Reaction.RETRY_LATER, Failures.react(ApiException(401, "storage_refused")))
        assertEquals(Reaction.NEW_UPLOAD, Failures.react(ApiException(404, "upload_not_found")))
        assertEquals(Reaction.NEW_UPLOAD, Failures.react(ApiException(410, "upload_expired")))
        assertEquals(Reaction.THIS_FILE_FAILED, Failures.react(ApiException(413, "too_large")))
        assertEquals(Reaction.RETRY_LATER, Failures.react(ApiException(503, "busy")))
        assertEquals(Reaction.RETRY_LATER, Failures.react(IOException("reset")))
    }

    @Test
    fun engineVerifiesAndRetriesAnUploadTwiceBeforeFailingIt() = runBlocking {
        val ok = db(item(1))
        val run = engine(ok, answer = flow("verified"))
        assertEquals(Outcome.DONE, run.run())
        assertEquals(listOf(0, 0, 1, 0, 0), state(ok)); assertEquals(1, run.verifiedThisRun)

        val bad = db(item(1))
        val keys = mutableListOf<String?>()
        assertEquals(Outcome.DONE, engine(bad, keys, answer = flow("expired")).run())
        assertEquals(listOf(0, 0, 0, 1, 0), state(bad))
        val sha = Parts.hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes))
        assertEquals(listOf("", "-r1", "-r2").map { "android-$sha-5$it" }, keys)
    }

    @Test
    fun engineOutcomesOfFailures() = runBlocking {
        suspend fun outcome(free: Long? = null, answer: (String) -> JSONObject): Pair<Outcome, List<Int>> {
            val db = db(item(1), item(2))
            return engine(db, free = free, answer = answer).run() to state(db)
        }
        fun failing(e: Exception): (String) -> JSONObject = { throw e }
        assertEquals(Outcome.RETRY to listOf(2, 0, 0, 0, 0), outcome(answer = failing(ApiException(503, "busy"))))
        assertEquals(Outcome.SIGN_IN to listOf(2, 0, 0, 0, 0), outcome(answer = failing(ApiException(401, "unauthorized"))))
        assertEquals(Outcome.DONE to listOf(0, 0, 0, 2, 0), outcome(answer = failing(ApiException(400, "bad_request"))))
        assertEquals(Outcome.DONE to listOf(0, 0, 0, 0, 2), outcome(answer = failing(ApiException(403, "quota_exceeded"))))
        assertEquals(Outcome.DONE to listOf(0, 0, 0, 0, 2), outcome(free = 4) { throw AssertionError("no call expected") })
        assertEquals(Outcome.RETRY to listOf(0, 2, 0, 0, 0), outcome(answer = flow("verifying")))
    }

    @Test
    fun mediaDbStatesAndCounts() {
        val db = db(item(1), item(2), item(3), item(4, size = 7))
        db.saveSha("content://m/1", "s1"); db.waiting("content://m/1", "u1"); db.verified("content://m/1")
        db.failed("content://m/2", "400 x"); db.noSpace("content://m/3"); db.removed("content://m/4")
        assertEquals(Counts(3, 1, 0, 0, 1, 1, 1, 15, 5), db.counts())

        db.retryNoSpace(); db.retryFailed()
        assertEquals(listOf(2, 0, 1, 0, 0), state(db))
        assertEquals(1, db.sending().single { it.item.uri == "content://m/2" }.attempt)

        db.noteLeftPhone(setOf("content://m/2")); db.noteLeftPhone(emptySet())
        assertEquals(1, db.leftPhoneCount()); assertEquals(1, db.leftPhoneAmong(listOf("s1", "s2")))
        db.verified("content://m/1")
        assertEquals(0, db.leftPhoneCount())

        db.nextAttempt("content://m/3")
        db.apply(listOf(item(1, size = 6), item(3)))
        val changed = db.sending().single { it.item.uri == "content://m/1" }
        assertNull(changed.sha); assertEquals(0, changed.attempt)
        assertEquals(1, db.sending().single { it.item.uri == "content://m/3" }.attempt)
        assertEquals(2, db.counts().all)
    }
}
