/*
 * Plain JUnit tests, with no Android runtime, of how Gallery builds the feed from cloud files,
 * phone copies found by hash and rows still being sent. They also cover how Gallery puts day
 * headers before the shots in a given zone, and how it formats video lengths. Times are in
 * milliseconds, and today is fixed so the relative labels are stable.
 */
package az.uda.cloud

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class GalleryRulesTest {
    private val today = LocalDate.of(2025, 3, 10)
    private fun ms(iso: String) = java.time.OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    private fun item(uri: String, taken: Long?, modified: Long = 0, mime: String = "image/jpeg") = MediaItem(uri, uri, 10, mime, modified, taken)
    /**
     * A pending row with no error and attempt 0; sha null means the file has not been hashed yet.
     */
    private fun row(item: MediaItem, sha: String?) = Row(item, sha, FileState.PENDING, null, 0, null)
    /**
     * Each shot's key carries its time, so keys stay distinct.
     */
    private fun shot(at: Long) = Shot("k$at", "n", 1, "image/jpeg", at, null, null, Place.UPLOADING)

    @Test
    fun buildJoinsCopiesByHashDropsSentRowsAndSortsNewestFirst() {
        val local = item("content://1", taken = 3_000, mime = "image/heic")
        val shots = Gallery.build(
            listOf(CloudFile("a", "a", 10, "h1", createdAt = 1_000), CloudFile("b", "b", 10, "h2", mime = "image/png", capturedAt = 2_000, createdAt = 9_000)),
            mapOf("h1" to local), listOf(row(item("content://2", null, modified = 5), null), row(item("content://3", 8_000), "h2")),
        )
        assertEquals(listOf("content://2", "a", "b"), shots.map { it.key })
        val (sending, both, cloudOnly) = shots
        // Without a date of taking: the modification time, in seconds. The phone's copy fills type and time.
        assertEquals(5_000L, sending.at); assertEquals(Place.UPLOADING, sending.place)
        assertEquals(Place.PHONE_AND_CLOUD, both.place); assertEquals(local, both.local)
        assertEquals("image/heic", both.mime); assertEquals(3_000L, both.at)
        assertEquals(Place.CLOUD_ONLY, cloudOnly.place); assertEquals(2_000L, cloudOnly.at)
    }

    @Test
    fun entriesHeadEachDayOfTheZone() {
        val shots = listOf(shot(ms("2025-03-10T10:00:00Z")), shot(ms("2025-03-10T01:00:00Z")),
            shot(ms("2025-03-09T22:00:00Z")), shot(ms("2024-12-31T21:30:00Z")))
        // Maps the entries to header labels, with · for each shot, so one list shows both headers
        // and their order.
        val labels = { zone: ZoneId -> Gallery.entries(shots, zone, today).map { (it as? Entry.Header)?.label ?: "·" } }
        // In UTC, 10:00 and 01:00 fall on today and 22:00 on the day before. The last shot falls
        // in another year, so its label carries the year.
        assertEquals(listOf("Сегодня", "·", "·", "Вчера", "·", "31 декабря 2024", "·"), labels(ZoneOffset.UTC))
        // In Baku (UTC+4) the late shots fall on the next day.
        assertEquals(listOf("Сегодня", "·", "·", "·", "1 января 2025", "·"), labels(ZoneId.of("Asia/Baku")))
    }

    @Test
    fun duration() {
        // Seconds are cut off, not rounded: 59 999 ms shows as 0:59. Hours appear only from one
        // hour up: 3 725 000 ms is 1 h 2 min 5 s.
        assertEquals("0:59", Gallery.duration(59_999))
        assertEquals("10:00", Gallery.duration(600_000))
        assertEquals("1:02:05", Gallery.duration(3_725_000))
    }
}
