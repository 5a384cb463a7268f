/*
 * Checks the text a share link shows for its expiry and for how often it was opened. The current
 * time and the zone are passed in, so results do not depend on the clock.
 */
package az.uda.cloud

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @Test
    fun linkTermByExpiryNowAndZone() {
        val utc = ZoneOffset.UTC
        val until = Instant.parse("2030-01-15T22:30:00Z").toEpochMilli()
        // A missing expiry and an unreadable one both show as having no term; an expiry at or
        // before now shows as expired.
        assertEquals("Без срока", ShareLinks.term(null, until, utc))
        assertEquals("Без срока", ShareLinks.term("скоро", until, utc))
        assertEquals("Срок истёк", ShareLinks.term("2030-01-15T22:30:00Z", until, utc))
        assertEquals("Срок истёк", ShareLinks.term("2030-01-15T22:30:00Z", until + 1, utc))
        assertEquals("До 15 января 2030", ShareLinks.term("2030-01-15T22:30:00Z", until - 1, utc))
        // 22:30 UTC is already 16 January at UTC+4.
        assertEquals("До 16 января 2030", ShareLinks.term("2030-01-15T22:30:00Z", 0, ZoneId.of("Asia/Baku")))
        // A time without an offset is read as UTC.
        assertEquals("До 15 января 2030", ShareLinks.term("2030-01-15T22:30:00", 0, utc))
    }

    @Test
    fun linkOpenedCounts() {
        assertEquals("Ещё не открывали", ShareLinks.opened(0))
        // Of the counts here, those ending in 2, 3 or 4 take the second word, except 12 to 14; all
        // the others take the first.
        for ((n, word) in listOf(1 to "раз", 3 to "раза", 5 to "раз", 12 to "раз", 13 to "раз", 21 to "раз",
            22 to "раза", 104 to "раза", 112 to "раз")) {
            assertEquals("Открывали $n $word", ShareLinks.opened(n))
        }
    }

}
