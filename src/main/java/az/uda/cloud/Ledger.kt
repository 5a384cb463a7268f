package az.uda.cloud

/**
 * The record of every upload: each step a file goes through is written here.
 */
interface Ledger {

    /* ---------- reading ---------- */

    /** The next row to work on. */
    fun next(): Row?

    /** The rows currently being verified. */
    fun verifying(): List<Row>

    /* ---------- recording ---------- */

    fun waiting(uri: String, uploadId: String)

    /**
     * Every recording call is keyed by the item's uri string, the same form Library builds from
     * the collection and row id.
     */
    fun saveTxStart(uri: String, tx: Long)

    fun saveSha(uri: String, sha: String)

    fun verified(uri: String)

    /** Marks the file for another attempt. */
    fun nextAttempt(uri: String)

    fun noSpace(uri: String)

    /**
     * Unlike noSpace, this records the error text.
     */
    fun failed(uri: String, error: String)

    /** A file that is no longer there. */
    fun removed(uri: String)

    /** A line in the run's log. */
    fun log(text: String)
}
