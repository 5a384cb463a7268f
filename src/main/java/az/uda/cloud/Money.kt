/*
 * Formats manat amounts and byte counts as text using the Russian locale, with decimal MB, GB and
 * TB units.
 */
package az.uda.cloud

import java.util.Locale

/** Деньги и размеры в виде для показа. Ноль копеек не пишем. */
object Money {
    fun azn(v: Double): String {
        val s = String.format(Locale.forLanguageTag("ru"), "%.2f ₼", v)
        // Drops zero kopecks: 12.0 formats as "12,00 ₼" and becomes "12 ₼", while 12.5 stays
        // "12,50 ₼".
        return s.replace(",00 ", " ")
    }

    fun size(bytes: Long): String {
        // Whole values print with no decimals, and others print with one decimal and a comma, e.g.
        // 1_500_000_000 bytes gives "1,5 ГБ".
        fun f(v: Double): String =
            if (v % 1.0 == 0.0) "%.0f".format(v) else "%.1f".format(Locale.forLanguageTag("ru"), v)
        // Units are decimal (1e6, 1e9, 1e12), not binary, and anything under 1e9 bytes, including
        // 0, is shown in МБ.
        return when {
            bytes >= 1_000_000_000_000 -> f(bytes / 1e12) + " ТБ"
            bytes >= 1_000_000_000 -> f(bytes / 1e9) + " ГБ"
            else -> f(bytes / 1e6) + " МБ"
        }
    }
}
