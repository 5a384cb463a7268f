/*
 * Robolectric tests for the backup rules: how Reconcile plans work, Parts arithmetic and keys,
 * Engine outcomes, and MediaDb state changes and counts. Each Engine runs over the shared MediaDb,
 * emptied and refilled by db(), with a Cloud object that answers each call by its path and records
 * the idempotency key of every upload start. The Uploader reads the same five bytes for every
 * item, so each item is 5 bytes long.
 */
package az.uda.cloud

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {
    private val bytes = "abcde".toByteArray()
    private fun u(n: Int) = "content://m/$n"
    /**
     * The defaults, size 5 and modified 1, match Reconcile.Known(u, 5, 1), so an item left at its
     * defaults counts as unchanged.
     */
    private fun item(n: Int, size: Long = 5, modified: Long = 1) = MediaItem(u(n), "f$n.jpg", size, "image/jpeg", modified, null)

    /** An Engine over [db] whose cloud answers by path. */
    private fun engine(db: MediaDb, keys: MutableList<String?> = mutableListOf(), free: Long? = null, answer: (String) -> JSONObject): Engine {
        // Only calls to /v1/uploads add to keys, so keys gets one entry per upload start, retries
        // included.
        val cloud = object : Cloud {
            override fun call(path: String, method: String, body: JSONObject?, idempotencyKey: String?) =
                answer(path).also { if (path == "/v1/uploads") keys += idempotencyKey }
            // Every part upload succeeds with the same etag and never reports bytes sent.
            override suspend fun put(url: String, data: ByteArray, length: Int, onSent: (Long) -> Unit) = "etag"
        }
        return Engine(db, Uploader(cloud, { bytes.inputStream() }, db::log), {}, { 0L }, pause = {}, free = free)
    }

    /**
     * Starts each upload with partSize 2, so 5 bytes need three parts. Each part gets a URL, and
     * complete answers verifying. Every other path, such as the status poll, answers with polled.
     */
    private fun flow(polled: String): (String) -> JSONObject = { path ->
        when {
            path == "/v1/uploads" -> JSONObject().put("uploadId", "u1").put("state", "uploading").put("partSize", 2)
            path.contains("/parts/") -> JSONObject().put("url", "http://store/x")
            path.endsWith("/complete") -> JSONObject().put("state", "verifying")
            else -> JSONObject().put("state", polled)
        }
    }

    /**
     * Lazy, so fresh() runs only when a test first touches app; JUnit makes a new instance for
     * each test.
     */
    private val app by lazy { fresh() }

    private fun db(vararg items: MediaItem) = MediaDb.get(app).also { it.forget(); it.apply(items.toList()) }

    /**
     * Always in the order pending, verifying, verified, failed, noSpace, which is the layout of
     * the expected lists below.
     */
    private fun state(db: MediaDb) = db.counts().let { listOf(it.pending, it.verifying, it.verified, it.failed, it.noSpace) }

    @Test
    fun reconcilePlansAddedChangedAndGone() {
        // Known holds 1 to 3 unchanged. The phone now has 1 as before, 2 with modified 2 and a new
        // 4. So 4 is added, 2 is changed and 3 is gone.
        val known = (1..3).map { Reconcile.Known(u(it), 5, 1) }
        val plan = Reconcile.plan(known, listOf(item(1), item(2, modified = 2), item(4)))
        assertEquals(listOf(item(4)), plan.add)
        assertEquals(listOf(item(2, modified = 2)), plan.changed)
        assertEquals(listOf(u(3)), plan.gone)
    }

    @Test
    fun partsRules() {
        // With parts of 4 over 10 bytes, the third part holds 10 − 2·4 = 2 bytes. Part 2, recorded
        // at 3 of 4 bytes, and the absent part 3 are both missing.
        assertEquals(listOf(2, 3), Parts.missing(3, 4, 10, mapOf(1 to 4L, 2 to 3L)))
        assertEquals(2, Parts.length(3, 4, 10))
        // The first attempt (0) gets the bare key, and a later attempt n adds -rn.
        assertEquals("android-ab-10 android-ab-10-r2", "${Parts.idempotencyKey("ab", 10, 0)} ${Parts.idempotencyKey("ab", 10, 2)}")
        // Two lowercase hex digits per byte; the signed byte -1 comes out as ff.
        assertEquals("00ff7f", Parts.hex(byteArrayOf(0, -1, 127)))
    }

    @Test
    fun engineVerifiesAndRetriesAnUploadTwiceBeforeFailingIt() = runBlocking {
        val ok = db(item(1))
        val run = engine(ok, answer = flow("verified"))
        assertEquals(Outcome.DONE, run.run())
        assertEquals(listOf(0, 0, 1, 0, 0), state(ok)); assertEquals(1, run.verifiedThisRun)

        val bad = db(item(1))
        val keys = mutableListOf<String?>()
        // The poll answering expired makes the Engine start the upload three times, then mark the
        // row failed. It still returns DONE.
        assertEquals(Outcome.DONE, engine(bad, keys, answer = flow("expired")).run())
        assertEquals(listOf(0, 0, 0, 1, 0), state(bad))
        // substring(72) keeps only the tail of each key, which shows the base key followed by its
        // -r1 and -r2 retries.
        assertEquals(listOf("-5", "-5-r1", "-5-r2"), keys.map { it!!.substring(72) })
    }

    @Test
    fun engineOutcomesOfFailures() = runBlocking {
        // Each case starts over with two pending items. With an exception given, every cloud call
        // throws it.
        suspend fun outcome(e: Exception?, free: Long? = null, polled: String = "verified") = db(item(1), item(2)).let {
            engine(it, free = free, answer = if (e == null) flow(polled) else { _ -> throw e }).run() to state(it)
        }
        // Reading the pairs below: 503 asks for RETRY and 401 for SIGN_IN, both leaving the rows
        // pending. 400 fails both rows, and quota_exceeded, like free = 4 below two 5-byte items,
        // marks both noSpace. A poll still answering verifying returns RETRY with both rows
        // verifying.
        assertEquals(Outcome.RETRY to listOf(2, 0, 0, 0, 0), outcome(ApiException(503, "busy")))
        assertEquals(Outcome.SIGN_IN to listOf(2, 0, 0, 0, 0), outcome(ApiException(401, "unauthorized")))
        assertEquals(Outcome.DONE to listOf(0, 0, 0, 2, 0), outcome(ApiException(400, "bad_request")))
        assertEquals(Outcome.DONE to listOf(0, 0, 0, 0, 2), outcome(ApiException(403, "quota_exceeded")))
        assertEquals(Outcome.DONE to listOf(0, 0, 0, 0, 2), outcome(null, free = 4))
        assertEquals(Outcome.RETRY to listOf(0, 2, 0, 0, 0), outcome(null, polled = "verifying"))
    }

    @Test
    fun mediaDbStatesAndCounts() {
        val db = db(item(1), item(2), item(3), item(4, size = 7))
        db.saveSha(u(1), "s1"); db.waiting(u(1), "u1"); db.verified(u(1))
        db.failed(u(2), "400 x"); db.noSpace(u(3)); db.removed(u(4))
        assertEquals(Counts(3, 1, 0, 0, 1, 1, 1, 15, 5), db.counts())

        // Both retries send their rows back to pending, and the failed row's attempt is now 1.
        db.retryNoSpace(); db.retryFailed()
        assertEquals(listOf(2, 0, 1, 0, 0), state(db))
        assertEquals(1, db.sending().single { it.item.uri == u(2) }.attempt)

        // A later call with an empty set does not clear the earlier mark; only marking u(1)
        // verified again brings the count to 0.
        db.noteLeftPhone(setOf(u(2))); db.noteLeftPhone(emptySet())
        assertEquals(1, db.leftPhoneCount()); assertEquals(1, db.leftPhoneAmong(listOf("s1", "s2")))
        db.verified(u(1))
        assertEquals(0, db.leftPhoneCount())

        // apply with u(1) at a new size resets its sha and attempt, while an unchanged u(3) keeps
        // attempt 1. u(2) and u(4) are absent from the list, so only two rows remain.
        db.nextAttempt(u(3))
        db.apply(listOf(item(1, size = 6), item(3)))
        val changed = db.sending().single { it.item.uri == u(1) }
        assertNull(changed.sha); assertEquals(0, changed.attempt)
        assertEquals(1, db.sending().single { it.item.uri == u(3) }.attempt)
        assertEquals(2, db.counts().all)
    }
}
