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
    /** A cloud that answers lists of [sizes] files and purges that answer what they were sent. */
    private class Listing(val sizes: List<Int> = emptyList(), val failOnCall: Int = 0) : Cloud {
        val paths = mutableListOf<String>()
        val bodies = mutableListOf<JSONObject>()
        override fun call(path: String, method: String, body: JSONObject?, idempotencyKey: String?): JSONObject {
            bodies += body!!
            if (bodies.size == failOnCall) throw IOException("down")
            val n = body.optJSONArray("nodeIds")?.length() ?: sizes.sum()
            return JSONObject().put("purgedCount", n).put("freedBytes", n * 10L)
        }
        override suspend fun put(url: String, data: ByteArray, length: Int, onSent: (Long) -> Unit) = error("no")
        override fun list(path: String): JSONArray {
            paths += path
            return JSONArray(List(sizes.getOrElse(paths.size - 1) { 0 }) {
                JSONObject().put("nodeId", "n$it").put("name", "f$it").put("size", 10).put("sha256", "s${paths.size}-$it")
            })
        }
    }

    private fun file(i: Int) = CloudFile("n$i", "f$i", 10, "s$i")

    @Test
    fun cleanerPagesTheBinAndTheMediaUntilAShortPage() {
        fresh()
        val cloud = Listing(listOf(100, 100, 5))
        assertEquals(205, Cleaner(cloud) {}.allInTrash().size)
        assertEquals(listOf(
            "/v1/trash?sort=size_desc&limit=100&offset=0", "/v1/trash?sort=size_desc&limit=100&offset=100",
            "/v1/trash?sort=size_desc&limit=100&offset=200",
        ), cloud.paths)
        val media = Listing(listOf(500, 0))
        assertEquals(500, Cleaner(media) {}.allInCloud().size)
        assertEquals("/v1/media?sort=size_desc&limit=500&offset=500", media.paths.last())
        assertEquals("/v1/media?limit=100&offset=0", Listing().also { Cleaner(it) {}.page(false, 0, biggestFirst = false) }.paths[0])
    }

    @Test
    fun purgeGoesInBatchesAndReportsOnlyAnsweredBatches() {
        fresh()
        val removed = mutableListOf<String>()
        val cloud = Listing()
        assertEquals(Freed(1200, 12000), Cleaner(cloud, removed::add).purge((1..1200).map(::file)))
        assertEquals(listOf(500, 500, 200), cloud.bodies.map { it.getJSONArray("nodeIds").length() })
        assertEquals(1200, removed.size)
        assertEquals(Freed(0, 0), Cleaner(cloud) {}.purge(emptyList()))

        removed.clear()
        assertThrows(IOException::class.java) { Cleaner(Listing(failOnCall = 2), removed::add).purge((1..700).map(::file)) }
        assertEquals((1..500).map { "s$it" }, removed)

        val bin = Listing(listOf(3))
        removed.clear()
        assertEquals(Freed(3, 30), Cleaner(bin, removed::add).emptyTrash())
        assertEquals(true, bin.bodies.single().getBoolean("trash"))
        assertEquals(listOf("s1-0", "s1-1", "s1-2"), removed)
    }

    @Test
    fun phoneCleanerTakesOnlyVerifiedUnchangedFilesThatHashTheSame() {
        fresh()
        val bytes = mapOf("a" to byteArrayOf(1), "b" to byteArrayOf(2), "c" to byteArrayOf(3), "d" to byteArrayOf(4), "e" to byteArrayOf(5))
        fun sha(b: ByteArray) = Parts.hex(MessageDigest.getInstance("SHA-256").digest(b))
        fun item(u: String, size: Long = 1, modified: Long = 7) = MediaItem(u, "$u.png", size, "image/png", modified, null)
        fun row(u: String, state: FileState = FileState.VERIFIED, sha: String? = sha(bytes[u]!!)) =
            Row(item(u), sha, state, null, 0, null)
        val rows = listOf(
            row("a"), row("b", FileState.VERIFYING), row("c", sha = null), row("d"), row("e"), row("x", sha = "gone"),
        )
        val cloud = rows.mapNotNull { it.sha }.map { CloudFile("n", "f", if (it == sha(bytes["e"]!!)) 2 else 1, it) }
        // d changed since it was verified (the same size, other content); e has another size in the cloud; x left the phone.
        val phone = listOf(item("a"), item("b"), item("c"), item("d"), item("e"))
        val content = bytes + ("d" to byteArrayOf(9))
        val reports = mutableListOf<Pair<Int, Int>>()
        val safe = PhoneCleaner({ cloud }, { rows }, { phone }, { ByteArrayInputStream(content[it.uri]!!) })
            .safeToRemove { i, n -> reports += i to n }
        assertEquals(listOf("a"), safe.map { it.uri })
        assertEquals(listOf(0 to 2, 1 to 2), reports)
        val modified = PhoneCleaner({ cloud }, { rows }, { listOf(item("a", modified = 8)) }, { throw IOException() })
        assertEquals(emptyList<MediaItem>(), modified.safeToRemove { _, _ -> })
        val unreadable = PhoneCleaner({ cloud }, { rows }, { phone }, { throw SecurityException() })
        assertEquals(emptyList<MediaItem>(), unreadable.safeToRemove { _, _ -> })
    }

    @Test
    fun releasesParseCompareAndCheckTheDownload() {
        fresh()
        val apk = ByteArray(200_000) { it.toByte() }
        val sha = Parts.hex(MessageDigest.getInstance("SHA-256").digest(apk))
        val r = Releases.parse(JSONObject().put("versionCode", 18).put("versionName", "0.5").put("size", apk.size)
            .put("sha256", sha.uppercase()).put("notes", JSONObject.NULL))
        assertEquals(Release(18, "0.5", 200_000, sha, ""), r)
        assertEquals(listOf(true, false), listOf(Releases.isNewer(r, 17), Releases.isNewer(r, 18)))
        val got = mutableListOf<Long>()
        val out = ByteArrayOutputStream()
        Releases.copyChecked(ByteArrayInputStream(apk), out, r, got::add)
        assertEquals(apk.toList(), out.toByteArray().toList())
        assertEquals(200_000L, got.last())
        for (wrong in listOf(apk + byteArrayOf(0), apk.copyOf(199_999), apk.copyOf().also { it[5] = 0 })) {
            assertThrows(DamagedUpdate::class.java) { Releases.copyChecked(ByteArrayInputStream(wrong), ByteArrayOutputStream(), r) {} }
        }
    }

    @Test
    fun sizesAndMoneyShowAsThePagesPrintThem() {
        fresh()
        assertEquals(listOf("1.5 МБ", "0.0 МБ", "1.5 МиБ"), listOf(Parts.mb(1_500_000), Parts.mb(0), Parts.mib(1_572_864)))
        assertEquals(listOf("5 ₼", "5,50 ₼"), listOf(Money.azn(5.0), Money.azn(5.5)))
        assertEquals(listOf("1,5 ГБ", "0,5 МБ", "2 ТБ"), listOf(Money.size(1_500_000_000), Money.size(500_000), Money.size(2_000_000_000_000)))
    }
}
