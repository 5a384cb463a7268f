/*
 * Checks three rules that run without a screen: how Cleaner pages through the cloud bin and purges
 * in batches, which phone files PhoneCleaner lets go, and how Releases parses a release and checks
 * a downloaded package. Listing stands in for the Cloud, serving pages in call order and answering
 * purge calls. The phone cleaner gets its cloud list, ledger rows, phone items and file contents
 * as lambdas.
 */
package az.uda.cloud

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceRulesTest {
    /** Lists pages of [sizes] files; a purge answers what it was sent, but call [failOn] fails. */
    private class Listing(val sizes: List<Int> = emptyList(), val failOn: Int = 0) : Cloud {
        /**
         * paths records each listing request and bodies each call body, in order, for the checks
         * to read afterwards.
         */
        val paths = mutableListOf<String>()
        val bodies = mutableListOf<JSONObject>()
        override fun call(path: String, method: String, body: JSONObject?, idempotencyKey: String?): JSONObject {
            bodies += body!!
            // failOn counts calls from 1, so the default 0 never fails and failOn = 2 fails the
            // second batch after the first has succeeded.
            if (bodies.size == failOn) throw IOException("down")
            val n = body.getJSONArray("nodeIds").length()
            // Each purge reports all the ids it was sent at 10 bytes apiece, so 500 ids answer 500
            // files and 5000 bytes.
            return JSONObject().put("purgedCount", n).put("freedBytes", n * 10L)
        }
        override suspend fun put(url: String, data: ByteArray, length: Int, onSent: (Long) -> Unit) = error("no")
        /**
         * The path is recorded first, and the page size is sizes at that call's index, or 0 once
         * sizes runs out; every file is 10 bytes.
         */
        override fun list(path: String): JSONArray = JSONArray(List(sizes.getOrElse(paths.also { it += path }.size - 1) { 0 }) {
            JSONObject().put("nodeId", "n$it").put("name", "f$it").put("size", 10).put("sha256", "s$it")
        })
    }

    @Test
    fun cleanerPagesUntilAShortPageAndPurgesInAnsweredBatches() {
        fresh()
        val bin = Listing(listOf(100, 100, 5))
        // Pages come back as 100, 100 and 5. The third is shorter than the limit of 100, so
        // listing stops after three requests with 205 files.
        assertEquals(205, Cleaner(bin) {}.allInTrash().size)
        assertEquals((0..2).map { "/v1/trash?sort=size_desc&limit=100&offset=${it * 100}" }, bin.paths)

        val files = (1..1200).map { CloudFile("n$it", "f", 10, "s$it") }
        val removed = mutableListOf<String>()
        val cloud = Listing()
        // 1200 files are purged in batches of at most 500 (500, 500, 200). Freed sums the answers:
        // 1200 files and 1200 × 10 = 12000 bytes.
        assertEquals(Freed(1200, 12000), Cleaner(cloud, removed::add).purge(files))
        assertEquals(listOf(500, 500, 200), cloud.bodies.map { it.getJSONArray("nodeIds").length() })
        assertEquals(1200, removed.size)
        removed.clear()
        // The second batch fails, so only the first 500 files are reported removed, each by its
        // sha256, before the IOException propagates.
        assertThrows(IOException::class.java) { Cleaner(Listing(failOn = 2), removed::add).purge(files) }
        assertEquals(files.take(500).map { it.sha256 }, removed)
    }

    @Test
    fun phoneCleanerTakesOnlyVerifiedUnchangedFilesThatHashTheSame() {
        fresh()
        fun sha(u: String) = Parts.hex(MessageDigest.getInstance("SHA-256").digest(u.toByteArray()))
        fun item(u: String, modified: Long = 7) = MediaItem(u, "$u.png", 1, "image/png", modified, null)
        fun row(u: String, state: FileState = FileState.VERIFIED, sha: String? = sha(u)) = Row(item(u), sha, state, null, 0, null)
        // Only a passes. b is still verifying, c has no hash, x is no longer on the phone, e's
        // cloud copy is 2 bytes against the phone's 1, and d reads as "z", so its hash no longer
        // matches.
        val rows = listOf(row("a"), row("b", FileState.VERIFYING), row("c", sha = null), row("d"), row("e"), row("x"))
        // d changed since it was verified (the same size, other content); e has another size in the cloud; x left the phone.
        val cloud = rows.mapNotNull { it.sha }.map { CloudFile("n", "f", if (it == sha("e")) 2 else 1, it) }
        val phone = listOf(item("a"), item("b"), item("c"), item("d"), item("e"))
        val content = { it: MediaItem -> ByteArrayInputStream((if (it.uri == "d") "z" else it.uri).toByteArray()) }
        val reports = mutableListOf<Pair<Int, Int>>()
        val safe = PhoneCleaner({ cloud }, { rows }, { phone }, content).safeToRemove { i, n -> reports += i to n }
        assertEquals(listOf("a"), safe.map { it.uri })
        // Progress counts only the files that get hashed, a and d, reported as 0 of 2 and then 1
        // of 2.
        assertEquals(listOf(0 to 2, 1 to 2), reports)
        val touched = PhoneCleaner({ cloud }, { rows }, { listOf(item("a", modified = 8)) }, content)
        val unreadable = PhoneCleaner({ cloud }, { rows }, { phone }, { throw SecurityException() })
        // A file whose modified time differs from the ledger's (8 against 7), or one whose stream
        // cannot be opened, is dropped without an exception.
        assertEquals(listOf(0, 0), listOf(touched, unreadable).map { it.safeToRemove { _, _ -> }.size })
    }

    @Test
    fun releasesParseCompareAndCheckTheDownload() {
        fresh()
        // The hash is given in upper case and the matching bytes still pass, so the check does not
        // depend on hex case; a null notes field parses as an empty string.
        val apk = ByteArray(200_000) { it.toByte() }
        val r = Releases.parse(JSONObject().put("versionCode", 18).put("versionName", "0.5").put("size", apk.size)
            .put("sha256", Parts.hex(MessageDigest.getInstance("SHA-256").digest(apk)).uppercase()).put("notes", JSONObject.NULL))
        // isNewer holds only for an installed code below 18.
        assertEquals(listOf(true, false, ""), listOf(Releases.isNewer(r, 17), Releases.isNewer(r, 18), r.notes))
        val got = mutableListOf<Long>()
        Releases.copyChecked(ByteArrayInputStream(apk), ByteArrayOutputStream(), r, got::add)
        assertEquals(200_000L, got.last())
        // One extra byte, one missing byte or one changed byte each raise DamagedUpdate.
        for (wrong in listOf(apk + byteArrayOf(0), apk.copyOf(199_999), apk.copyOf().also { it[5] = 0 }))
            assertThrows(DamagedUpdate::class.java) { Releases.copyChecked(ByteArrayInputStream(wrong), ByteArrayOutputStream(), r) {} }
    }
}
