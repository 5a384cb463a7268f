/*
 * Checks the sign-in rules that need no screen, under Robolectric. Phone and email inputs are
 * checked against the forms they must become or be refused as. A Refresher is driven against a
 * scripted exchange and an in-memory SessionStore, to see which token and operation id it sends
 * and what it leaves saved. Last, each kind of error is matched to the text the user reads.
 */
package az.uda.cloud

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInRulesTest {

    @Test
    fun phonesAreNormalisedToE164OrRefused() {
        // Five spellings of one Azerbaijani number must all become the same E.164 string: spaces
        // and brackets, the 00 prefix, the country code without a plus, the local form with a
        // leading 0, and the bare nine digits. Each raw input is the assertion message, so a
        // failure names its case.
        for (raw in listOf("+994 50 123 45 67", "00994 (50) 123-45-67", "994501234567", "0501234567", "501234567")) {
            assertEquals(raw, "+994501234567", Phones.normalize(raw))
        }
        // A number that already has a plus keeps its own country code; only the spaces go.
        assertEquals("+12025550123", Phones.normalize("+1 202 555 0123"))
        // Each of these must give null: empty input, a plus followed by 0, seven digits, sixteen
        // digits (one more than E.164 allows), a letter, dots as separators, a local number one
        // digit short, and a trailing group after a space.
        for (raw in listOf("", "+0501234567", "+1234567", "+1234567890123456", "+99450123456x", "050.123.45.67", "050123456", "0501234567 8")) {
            assertNull(raw, Phones.normalize(raw))
        }
    }

    @Test
    fun emailsAreTrimmedLowercasedAndShapeChecked() {
        // Surrounding spaces are trimmed and the whole address is lowercased, the domain included.
        assertEquals("ann@example.com", EmailShape.clean("  Ann@Example.COM "))
        // Refused shapes: no @, a domain without a dot, a one-letter top-level part, a space
        // inside, an empty local part, a doubled @, a 65-character local part (mail standards
        // allow 64), and a 254-character domain.
        for (raw in listOf("ann", "ann@example", "ann@example.c", "a nn@example.com", "@example.com", "ann@@example.com",
            "a".repeat(65) + "@example.com", "ann@" + "e".repeat(250) + ".com")) {
            assertNull(raw, EmailShape.clean(raw))
        }
    }

    /**
     * An in-memory SessionStore whose fields the test reads back after each run. rotated swaps in
     * the new token and forgets the operation id. saveOperationId records the id, and clear wipes
     * both.
     */
    private class Store(override var token: String?) : SessionStore {
        override var operationId: String? = null
        override fun rotated(token: String) { this.token = token; operationId = null }
        override fun saveOperationId(id: String) { operationId = id }
        override fun clear() { token = null; operationId = null }
    }

    @Test
    fun aRefreshResendsItsOperationIdAfterALostAnswerAndRotatesTheToken() {
        val store = Store("r1")
        val sent = mutableListOf<Pair<String, String>>()
        var lose = true
        // The exchange logs each (token, operation id) pair it receives. The first call throws, as
        // if the answer were lost after the server acted on it. Later calls answer with access
        // token "a-<id>" and refresh token "r<number of calls so far>".
        val refresher = Refresher(store) { token, id ->
            sent += token to id
            if (lose) { lose = false; throw IOException("lost") }
            JSONObject().put("accessToken", "a-$id").put("refreshToken", "r${sent.size}")
        }
        // The lost answer reaches the caller as the IOException. The stored token stays r1,
        // because nothing was rotated.
        assertThrows(IOException::class.java) { refresher.run() }
        assertEquals("r1", store.token)
        // The second run gets the answer for the first run's operation id. With sent[0] equal to
        // sent[1], the retry repeated both the token and the operation id, which lets the server
        // replay its stored answer.
        assertEquals("a-${sent[0].second}", refresher.run().getString("accessToken"))
        assertEquals(sent[0], sent[1])
        // On success the token rotates to r2, the count of calls at that point. The saved
        // operation id is then cleared.
        assertEquals("r2", store.token)
        assertNull(store.operationId)
        // A later refresh starts a new operation: it sends the rotated token with a different id
        // from the first one.
        refresher.run()
        assertEquals("r2", sent[2].first)
        assertEquals(false, sent[2].second == sent[0].second)
    }

    @Test
    fun aRefreshThatFailsOtherwiseThanRefusedKeepsTheSession() {
        val store = Store("r1")
        // A 500 from the exchange propagates as ApiException, and the store must still hold r1
        // afterwards.
        val refresher = Refresher(store) { _, _ -> throw ApiException(500, "server_error") }
        assertThrows(ApiException::class.java) { refresher.run() }
        assertEquals("r1", store.token)
    }

    @Test
    fun theServersErrorCodesReadAsTheUsersTexts() {
        // Each error kind maps to its Russian text. 401 is split by code into wrong credentials
        // and an ended session. 429 is split into "too often" and "too many attempts". An unknown
        // code falls back to "Ошибка <status>: <code>.", and an IOException reads as no
        // connection.
        val cases = mapOf(
            ApiException(401, "auth_invalid_credentials") to "Неверный логин или пароль.",
            ApiException(401, "auth_refresh_invalid") to "Сессия закончилась, войдите снова.",
            ApiException(403, "invite_invalid") to "Нет доступа.",
            ApiException(429, "too_soon") to "Слишком часто, попробуйте чуть позже.",
            ApiException(429, "rate_limited") to "Слишком много попыток, попробуйте позже.",
            ApiException(503, "server_error") to "Сервер не ответил как надо, попробуйте позже.",
            ApiException(409, "phone_taken") to "Ошибка 409: phone_taken.",
            IOException("refused") to "Нет связи с сервером. Проверьте интернет.",
        )
        cases.forEach { (e, text) -> assertEquals(text, message(e)) }
    }
}
