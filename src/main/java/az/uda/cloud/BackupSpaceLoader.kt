package az.uda.cloud

/** The server's space view, or nothing when it isn't reachable. */
class BackupSpaceLoader(private val api: Api) {
    /**
     * Any thrown error, whatever its type, becomes null, so null means the space is unknown.
     */
    suspend operator fun invoke(): Space? =
        try { api.space() } catch (_: Throwable) { null }
}
