package az.uda.cloud

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @Test
    fun planOfReadsNullsAndMissingFields() {
        fresh()
        val max = Plan.of(JSONObject("""{"id":"max","name":"Максимум","limitBytes":1099511627776,"priceAzn":9.99,
            "oldPriceAzn":null,"discountPercent":0,"discountUntil":null,"features":["a","b"]}"""))
        assertEquals(Plan("max", "Максимум", 1L shl 40, 9.99, null, 0, null, listOf("a", "b")), max)
        val bare = Plan.of(JSONObject("""{"id":"p","name":"P","limitBytes":1,"priceAzn":2}"""))
        assertEquals(Plan("p", "P", 1, 2.0, null, 0, null, emptyList()), bare)
        val off = Plan.of(JSONObject("""{"id":"p","name":"P","limitBytes":1,"priceAzn":2,"oldPriceAzn":3.5,
            "discountPercent":25,"discountUntil":"2030-01-15T00:00:00Z"}"""))
        assertEquals(3.5, off.oldPriceAzn!!, 0.0)
        assertEquals("2030-01-15T00:00:00Z", off.discountUntil)
        assertEquals(25, off.discountPercent)
        val missing = runCatching { Plan.of(JSONObject("""{"id":"p","name":"P","limitBytes":1}""")) }.exceptionOrNull()
        assertEquals(JSONException::class.java, missing?.javaClass)
    }

    @Test
    fun linkTermByExpiryNowAndZone() {
        val utc = ZoneOffset.UTC
        val until = Instant.parse("2030-01-15T22:30:00Z").toEpochMilli()
        assertEquals("Без срока", ShareLinks.term(null, until, utc))
        assertEquals("Без срока", ShareLinks.term("скоро", until, utc))
        assertEquals("Срок истёк", ShareLinks.term("2030-01-15T22:30:00Z", until, utc))
        assertEquals("Срок истёк", ShareLinks.term("2030-01-15T22:30:00Z", until + 1, utc))
        assertEquals("До 15 января 2030", ShareLinks.term("2030-01-15T22:30:00Z", until - 1, utc))
        assertEquals("До 16 января 2030", ShareLinks.term("2030-01-15T22:30:00Z", 0, ZoneId.of("Asia/Baku")))
        // A time without an offset is read as UTC.
        assertEquals("До 15 января 2030", ShareLinks.term("2030-01-15T22:30:00", 0, utc))
    }

    @Test
    fun linkOpenedCounts() {
        assertEquals("Ещё не открывали", ShareLinks.opened(0))
        for ((n, word) in listOf(1 to "раз", 3 to "раза", 5 to "раз", 12 to "раз", 13 to "раз", 21 to "раз",
            22 to "раза", 104 to "раза", 112 to "раз")) {
            assertEquals("Открывали $n $word", ShareLinks.opened(n))
        }
    }

    @Test
    fun pendingPaymentOutlivesItsHolderAndClears() {
        val app = fresh()
        PendingPayment(app).orderId = "ord-1"
        assertEquals("ord-1", PendingPayment(app.applicationContext).orderId)
        PendingPayment(app).orderId = null
        assertNull(PendingPayment(app).orderId)
        assertFalse(app.getSharedPreferences("payment", Context.MODE_PRIVATE).contains("order"))
    }
}
