/*
 * Checks the rules in order and the first match wins; anything else, including failures that are
 * not ApiException, becomes RETRY_LATER.
 */
package az.uda.cloud

/** Maps a failure to what the client should do about it. */
object Failures {
    fun react(e: Exception): Reaction = when {
        e is ApiException && e.code == "quota_exceeded" -> Reaction.NO_SPACE
        // A 401 with code storage_refused skips sign-in and matches no later rule, so it ends at
        // RETRY_LATER.
        e is ApiException && e.status == 401 && e.code != "storage_refused" -> Reaction.SIGN_IN
        e is ApiException && e.code in setOf("verification_failed", "upload_expired", "upload_not_found", "upload_incomplete") -> Reaction.NEW_UPLOAD
        e is ApiException && e.status in setOf(400, 404, 413, 415) -> Reaction.THIS_FILE_FAILED
        else -> Reaction.RETRY_LATER
    }
}
