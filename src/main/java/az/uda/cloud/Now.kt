package az.uda.cloud

/** What the app is doing right now. */
sealed interface Now {
    data object Idle : Now
    data object Scanning : Now
    data class Hashing(val name: String, val done: Long, val total: Long) : Now
    data class Sending(val name: String, val done: Long, val total: Long) : Now
    /**
     * Verifying carries no counts, so it gives no progress fraction.
     */
    data class Verifying(val name: String) : Now
}
