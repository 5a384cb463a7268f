package az.uda.cloud

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain JVM rules of the feed: no Android needed. */
class GalleryRulesTest {
    private val today = LocalDate.of(2025, 3, 10)
    private fun ms(iso: String) = java.time.OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    private fun item(uri: String, taken: Long?, modified: Long = 0, mime: String = "image/jpeg") =
        MediaItem(uri, "$uri.jpg", 10, mime, modified, taken)
    private fun file(id: String, sha: String, mime: String = "image/jpeg", captured: Long? = null, created: Long? = null) =
        CloudFile(id, "$id.jpg", 10, sha, "v-$id", mime, captured, created)
    private fun shot(at: Long) = Shot("k$at", "n", 1, "image/jpeg", at, null, null, Place.UPLOADING)

    @Test
    fun buildJoinsCopiesByHashDropsSentRowsAndSortsNewestFirst() {
        val local = item("content://1", taken = 3_000, mime = "image/heic")
        val shots = Gallery.build(
            listOf(file("a", "h1", mime = "", created = 1_000), file("b", "h2", captured = 2_000, created = 9_000)),
            mapOf("h1" to local),
            listOf(Row(item("content://2", null, modified = 5), null, FileState.PENDING, null, 0, null),
                Row(item("content://3", 8_000), "h2", FileState.VERIFYING, null, 0, null)),
        )
        assertEquals(listOf("content://2", "a", "b"), shots.map { it.key })
        val (sending, both, cloudOnly) = shots
        // A row without a date of taking is placed by its modification time, given in seconds.
        assertEquals(5_000L, sending.at); assertEquals(Place.UPLOADING, sending.place)
        // The phone's copy gives the missing type and, before the upload time, the moment of taking.
        assertEquals(Place.PHONE_AND_CLOUD, both.place); assertEquals(local, both.local)
        assertEquals("image/heic", both.mime); assertEquals(3_000L, both.at)
        assertEquals(Place.CLOUD_ONLY, cloudOnly.place); assertEquals(2_000L, cloudOnly.at)
    }

    @Test
    fun entriesHeadEachDayOfTheZone() {
        val shots = listOf(shot(ms("2025-03-10T10:00:00Z")), shot(ms("2025-03-10T01:00:00Z")),
            shot(ms("2025-03-09T22:00:00Z")), shot(ms("2024-12-31T21:30:00Z")))
        val labels = { zone: ZoneId -> Gallery.entries(shots, zone, today).map { (it as? Entry.Header)?.label ?: "·" } }
        assertEquals(listOf("Сегодня", "·", "·", "Вчера", "·", "31 декабря 2024", "·"), labels(ZoneOffset.UTC))
        // In Baku (UTC+4) the late shots belong to the next day.
        assertEquals(listOf("Сегодня", "·", "·", "·", "1 января 2025", "·"), labels(ZoneId.of("Asia/Baku")))
    }

    @Test
    fun dayLabelAndDuration() {
        assertEquals("Сегодня", Gallery.dayLabel(today, today))
        assertEquals("Вчера", Gallery.dayLabel(today.minusDays(1), today))
        assertEquals("8 марта 2025", Gallery.dayLabel(today.minusDays(2), today))
        assertEquals("11 марта 2025", Gallery.dayLabel(today.plusDays(1), today))
        assertEquals("0:59", Gallery.duration(59_999))
        assertEquals("10:00", Gallery.duration(600_000))
        assertEquals("59:59", Gallery.duration(3_599_999))
        assertEquals("1:02:05", Gallery.duration(3_725_000))
    }
}
