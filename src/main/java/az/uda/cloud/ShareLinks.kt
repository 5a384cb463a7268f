package az.uda.cloud

import java.time.ZoneId

/** Сроки публичной ссылки, в днях; null — без срока. */
object ShareLinks {

    val terms: List<Pair<Int?, String>> = listOf(
        1 to "1 день",
        7 to "7 дней",
        30 to "30 дней",
        null to "Без срока, пока не закрою",
    )

    fun term(expiresAt: String?, now: Long, zone: ZoneId): String {
        val until = Gallery.time(expiresAt) ?: return "Без срока"
        // An expiry equal to now already counts as expired.
        return if (until <= now) "Срок истёк" else "До ${Gallery.date(until, zone)}"
    }

    fun opened(n: Int): String {
        if (n == 0) return "Ещё не открывали"
        val word = when {
            // Counts ending in 2–4 take "раза", except 12–14. So 3 and 22 give "раза", while 13
            // and 5 give "раз".
            n % 10 in 2..4 && n % 100 !in 12..14 -> "раза"
            else -> "раз"
        }
        return "Открывали $n $word"
    }
}
