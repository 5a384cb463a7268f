/*
 * Persists transfer state in a private SharedPreferences file named "transfer", keeping receivers,
 * tickets and history as JSON strings. Reads of these parse the stored string afresh and fall back
 * to an empty value if parsing fails. Writes replace the whole string and use apply(). Tickets
 * live in one JSON object keyed by receiver id.
 */
package az.uda.cloud

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Что помнит устройство о передачах: id устройства, список приёмников, тикеты к ним,
 *  историю отправок и режим Wi-Fi. */
class TransferStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("transfer", Context.MODE_PRIVATE)

    /** Стабильный id устройства, создаётся при первом обращении. */
    val deviceId: String get() = prefs.getString("device", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device", it).apply() }

    /** Кэш списка приёмников из последнего ответа сервера. */
    var receivers: List<Receiver>
        get() = runCatching {
            // A malformed cache yields an empty list instead of an exception.
            JSONArray(prefs.getString("receivers", "[]")).let { a -> List(a.length()) { Receiver.of(a.getJSONObject(it)) } }
        }.getOrDefault(emptyList())
        set(v) { prefs.edit().putString("receivers", JSONArray(v.map { it.toJson() }).toString()).apply() }

    /** Тикет приёмника, если до истечения больше минуты, иначе null. */
    fun ticket(receiverId: String, nowSeconds: Long): String? {
        // Expiry check example: with nowSeconds 1000, an exp of 1061 returns the ticket, while
        // 1060 returns null; a missing exp reads as 0, so the ticket counts as expired.
        val all = runCatching { JSONObject(prefs.getString("tickets", "{}")!!) }.getOrDefault(JSONObject())
        val o = all.optJSONObject(receiverId) ?: return null
        val t = o.optString("ticket")
        return if (o.optLong("exp") > nowSeconds + 60) t else null
    }

    fun saveTicket(receiverId: String, ticket: String, exp: Long) {
        val all = runCatching { JSONObject(prefs.getString("tickets", "{}")!!) }.getOrDefault(JSONObject())
        // Replaces any existing entry for this receiver.
        all.put(receiverId, JSONObject().put("ticket", ticket).put("exp", exp))
        prefs.edit().putString("tickets", all.toString()).apply()
    }

    /** Удаляет сохранённый тикет приёмника. */
    fun forgetTicket(receiverId: String) {
        val all = runCatching { JSONObject(prefs.getString("tickets", "{}")!!) }.getOrDefault(JSONObject())
        all.remove(receiverId)
        prefs.edit().putString("tickets", all.toString()).apply()
    }

    /** Запоминает отправку; хранятся последние 20. */
    fun remember(at: Long, what: String, to: String) {
        // The newest entry goes first, so take(20) drops the oldest.
        history = (listOf(Triple(at, what, to)) + history).take(20)
    }

    /**
     * Entries are stored as objects with at, what and to fields; a single malformed entry makes
     * the whole history read as empty.
     */
    var history: List<Triple<Long, String, String>>
        get() = runCatching {
            val a = JSONArray(prefs.getString("history", "[]"))
            List(a.length()) { a.getJSONObject(it).let { o -> Triple(o.getLong("at"), o.getString("what"), o.getString("to")) } }
        }.getOrDefault(emptyList())
        private set(v) { prefs.edit().putString("history", JSONArray(v.map { JSONObject().put("at", it.first).put("what", it.second).put("to", it.third) }).toString()).apply() }

    var wifiMode: Boolean
        get() = prefs.getBoolean("wifi_mode", false)
        set(v) { prefs.edit().putBoolean("wifi_mode", v).apply() }
}
