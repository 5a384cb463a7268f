package az.uda.cloud

/** What an address has to look like for it to be sent at all. Shape only, the address
 *  being real or not is the cloud's. */
object EmailShape {
    private val shape = Regex("""^[^@\s]{1,64}@[^@\s]+\.[^@\s]{2,}$""")

    /** The address trimmed and lowercased, or null when it does not have the shape. */
    fun clean(raw: String): String? =
        raw.trim().lowercase().takeIf { it.length <= 254 && shape.matches(it) }
}
