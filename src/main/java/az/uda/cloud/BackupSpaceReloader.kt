package az.uda.cloud

/** The server's space view, or nothing when it isn't reachable. */
class BackupSpaceReloader(private val api: Api) {
    /**
     * Like the loader, every failure returns null instead of reaching the caller.
     */
    suspend operator fun invoke(): Space? =
        try { api.space() } catch (_: Throwable) { null }
}
