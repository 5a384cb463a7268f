package az.uda.cloud

/**
 * Normalizes a phone number to E.164 ("+<country><number>").
 *
 * Spaces, dashes and parentheses are ignored, and a leading "00" is treated
 * as "+". Returns null if the result is not a usable phone number.
 *
 * Local (national, without country code) numbers are assumed Azerbaijani
 * (+994). This function only normalizes the format; it doesn't check that a
 * number actually exists.
 */
object Phones {
    fun normalize(input: String): String? {
        // Only these four separators are removed; dots, slashes or letters remain and make the
        // digit checks below return null.
        val stripped = input.filterNot { it == ' ' || it == '-' || it == '(' || it == ')' }
        val withPlus = when {
            // For example "00994 50 123 45 67" becomes "+994501234567" and then takes the "+"
            // branch below.
            stripped.startsWith("00") -> "+" + stripped.drop(2)
            else -> stripped
        }

        if (withPlus.startsWith("+")) {
            val digits = withPlus.drop(1)
            // E.164 allows up to 15 digits; require at least 8 digits after
            // "+" and no leading 0 in the country code.
            if (digits.length in 8..15 && digits.all { it.isDigit() } && digits[0] != '0') {
                return withPlus
            }
            // A "+" number that fails these checks is rejected outright and never retried as a
            // local number.
            return null
        }

        if (!stripped.all { it.isDigit() }) return null

        return when {
            // 12 digits like 994501234567: already has the +994 country code, just
            // missing the "+"
            stripped.length == 12 && stripped.startsWith("994") -> "+" + stripped
            // 10 digits like 0501234567: local Azerbaijani format with a trunk
            // "0" prefix
            stripped.length == 10 && stripped.startsWith("0") -> "+994" + stripped.drop(1)
            // 9 digits like 501234567: Azerbaijani number without the
            // leading 0
            stripped.length == 9 && !stripped.startsWith("0") -> "+994" + stripped
            else -> null
        }
    }
}
