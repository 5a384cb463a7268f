package az.uda.cloud

/** What [Sender] needs from the computer on the LAN. */
internal interface Lan {
    /** Offers [files] as one batch: its id and "waiting", "accepted" or "declined". */
    suspend fun start(files: List<Outgoing>): Pair<String, String>

    /** The batch's state and the bytes held of each of its files, in batch order. */
    suspend fun status(batchId: String): Pair<String, List<Long>>

    /**
     * Sends file [index] of the batch from [offset] to its end; [onSent] gets the bytes of the
     * file sent so far. Answers the bytes the computer holds afterwards.
     */
    suspend fun put(batchId: String, index: Int, offset: Long, out: Outgoing, onSent: (Long) -> Unit): Long
}
