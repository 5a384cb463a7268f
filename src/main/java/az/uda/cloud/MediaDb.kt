/*
 * Keeps an SQLite ledger of the phone's media files and their upload progress, plus a log journal
 * and a set of content hashes for originals that left the phone. apply reconciles a fresh media
 * scan against stored rows, next and verifying feed upload work, and the state-change methods move
 * rows among PENDING, VERIFYING, VERIFIED, FAILED, NO_SPACE and REMOVED. left_phone is keyed by
 * sha, not uri, so it outlives row deletion and is cleared when that content is verified again,
 * removed, or forgotten. get hands out one shared instance.
 */
package az.uda.cloud

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/** The upload ledger: one small SQLite database that knows every file on this
    phone and what happened to it. */
class MediaDb(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "uploads.db", null, 1), Ledger {

    companion object {
        @Volatile private var one: MediaDb? = null
        /**
         * The first call creates the helper under the lock, and later calls return the volatile
         * field without locking; the second null check stops two racing threads from each building
         * a helper.
         */
        fun get(context: Context) = one ?: synchronized(this) {
            one ?: MediaDb(context).also { one = it }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // uri is the primary key, so each content URI has at most one row; sha, upload_id, error
        // and tx_start stay nullable because retries and rescans reset them.
        db.execSQL("""create table files (
            uri text primary key, name text not null, size integer not null, mime text not null, modified integer not null, taken integer,
            sha text, state text not null, upload_id text, attempt integer not null default 0, error text, tx_start integer)""")
        // Serves the state filters used by next, verifying, sending and the retry updates.
        db.execSQL("create index files_state on files(state, modified)")
        // Autoincrement ids only grow, which the trimming in log relies on to find the newest 3000
        // rows.
        db.execSQL("create table journal (id integer primary key autoincrement, at integer not null, text text not null)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * onOpen runs on every open, not just at creation, so left_phone exists in any database file;
     * "if not exists" makes the repeat harmless.
     */
    override fun onOpen(db: SQLiteDatabase) {
        // Which originals left the phone, remembered by content hash.
        // Survives deleting the local row.
        db.execSQL("create table if not exists left_phone (sha text primary key)")
    }

    // ---- reconciliation: what the phone grew, shrank or changed --------

    fun apply(seen: List<MediaItem>): Reconcile.Plan {
        // Only uri, size and modified are read, and they are read before the write transaction
        // opens.
        val known = readableDatabase.rawQuery("select uri, size, modified from files", null).use { c ->
            buildList { while (c.moveToNext()) add(Reconcile.Known(c.getString(0), c.getLong(1), c.getLong(2))) }
        }
        val plan = Reconcile.plan(known, seen)
        val db = writableDatabase
        // One transaction covers every insert, update and delete: an exception skips
        // setTransactionSuccessful, and endTransaction then rolls all of it back.
        db.beginTransaction()
        try {
            for (item in plan.add) db.insert("files", null, values(item).apply { put("state", FileState.PENDING.name) })
            // A changed file is treated as new content: back to PENDING with hash, upload id,
            // error, transfer start and attempt count cleared.
            for (item in plan.changed) db.update("files", values(item).apply {
                put("state", FileState.PENDING.name); putNull("sha"); putNull("upload_id")
                put("attempt", 0); putNull("error"); putNull("tx_start")
            }, "uri = ?", arrayOf(item.uri))
            // Vanished rows are dropped without writing their sha to left_phone.
            for (uri in plan.gone) db.delete("files", "uri = ?", arrayOf(uri))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return plan
    }

    /**
     * Holds only the scanned fields; callers add state themselves.
     */
    private fun values(item: MediaItem) = ContentValues().apply {
        put("uri", item.uri); put("name", item.name); put("size", item.size); put("mime", item.mime)
        put("modified", item.modified); put("taken", item.taken)
    }

    // ---- reading -------------------------------------------------------

    private fun rows(where: String, args: Array<String>, order: String? = null, limit: String? = null) =
        readableDatabase.query("files",
            arrayOf("uri", "name", "size", "mime", "modified", "taken", "sha", "state", "upload_id", "attempt", "tx_start"),
            where, args, null, null, order, limit).use { c ->
            buildList {
                // Column indexes must match the projection order above; FileState.valueOf throws
                // if a stored state is not an enum name.
                while (c.moveToNext()) add(Row(
                    item = MediaItem(c.getString(0), c.getString(1), c.getLong(2), c.getString(3),
                        c.getLong(4), if (c.isNull(5)) null else c.getLong(5)),
                    sha = c.getString(6),
                    state = FileState.valueOf(c.getString(7)),
                    uploadId = c.getString(8),
                    attempt = c.getInt(9),
                    txStart = if (c.isNull(10)) null else c.getLong(10),
                ))
            }
        }

    /**
     * Newest PENDING file first, by taken divided by 1000, or by modified when taken is null; a
     * taken of 1700000000123 sorts as 1700000000.
     */
    override fun next(): Row? =
        rows("state = ?", arrayOf("PENDING"), "coalesce(taken / 1000, modified) desc", "1").firstOrNull()

    override fun verifying(): List<Row> = rows("state = ?", arrayOf("VERIFYING"))

    fun verifiedRows(): List<Row> = rows("state = ?", arrayOf("VERIFIED"))

    fun sending(): List<Row> = rows("state in (?, ?)", arrayOf("PENDING", "VERIFYING"))

    // ---- removing from the phone, one file at a time --------------------

    /** Records the content hash of each removed file in left_phone, then drops
        its row. */
    fun leftThePhone(uris: List<String>) {
        // Per uri, the hash is copied before the delete, because the select needs the row; a null
        // sha copies nothing, and "insert or ignore" keeps one entry per hash.
        for (uri in uris) {
            writableDatabase.execSQL(
                "insert or ignore into left_phone select sha from files where uri = ? and sha is not null",
                arrayOf(uri))
            writableDatabase.delete("files", "uri = ?", arrayOf(uri))
        }
    }

    // ---- the fossil record ---------------------------------------------

    fun noteLeftPhone(present: Set<String>) {
        // Verified rows whose uri is absent from present get their hash recorded; the rows
        // themselves stay.
        verifiedRows().filter { it.item.uri !in present && it.sha != null }.forEach { row ->
            writableDatabase.execSQL("insert or ignore into left_phone values (?)", arrayOf(row.sha))
        }
    }

    /**
     * One query per hash, so a hash listed twice is counted twice.
     */
    fun leftPhoneAmong(shas: List<String>): Int =
        shas.count { sha -> readableDatabase.rawQuery("select 1 from left_phone where sha = ?", arrayOf(sha)).use { it.moveToFirst() } }

    /**
     * count(*) returns exactly one row even on an empty table, giving 0.
     */
    fun leftPhoneCount(): Int =
        readableDatabase.rawQuery("select count(*) from left_phone", null).use { it.moveToFirst(); it.getInt(0) }

    // ---- state changes -------------------------------------------------

    private fun set(uri: String, block: ContentValues.() -> Unit) {
        // An unknown uri updates zero rows and raises nothing.
        writableDatabase.update("files", ContentValues().apply(block), "uri = ?", arrayOf(uri))
    }

    override fun saveSha(uri: String, sha: String) = set(uri) { put("sha", sha) }
    override fun saveTxStart(uri: String, tx: Long) = set(uri) { put("tx_start", tx) }
    override fun waiting(uri: String, uploadId: String) =
        set(uri) { put("state", FileState.VERIFYING.name); put("upload_id", uploadId) }
    /**
     * The left_phone delete runs first, while the row's sha is still readable; a null sha matches
     * nothing.
     */
    override fun verified(uri: String) {
        // Verified again: its content no longer counts as having left the phone.
        writableDatabase.execSQL("delete from left_phone where sha = (select sha from files where uri = ?)", arrayOf(uri))
        set(uri) { put("state", FileState.VERIFIED.name); putNull("error") }
    }

    /**
     * sha stays set; retryFailed is what clears it.
     */
    override fun failed(uri: String, error: String) =
        set(uri) { put("state", FileState.FAILED.name); put("error", error); putNull("upload_id") }

    override fun noSpace(uri: String) = set(uri) { put("state", FileState.NO_SPACE.name) }

    override fun removed(uri: String) =
        set(uri) { put("state", FileState.REMOVED.name); putNull("upload_id") }

    /** Marks every file holding this content as removed and forgets that it left the phone. */
    fun removedContent(sha: String) {
        // Every row sharing this hash becomes REMOVED, so duplicate copies change together.
        writableDatabase.delete("left_phone", "sha = ?", arrayOf(sha))
        writableDatabase.update("files", ContentValues().apply {
            put("state", FileState.REMOVED.name); putNull("upload_id")
        }, "sha = ?", arrayOf(sha))
    }

    /**
     * Unlike the other retries, sha, upload id and attempt are kept.
     */
    fun retryNoSpace() {
        writableDatabase.execSQL(
            "update files set state = ? where state = ?",
            arrayOf(FileState.PENDING.name, FileState.NO_SPACE.name))
    }

    /**
     * Clears upload progress and counts one more attempt, but keeps error.
     */
    override fun nextAttempt(uri: String) =
        writableDatabase.execSQL(
            "update files set state = ?, sha = null, upload_id = null, tx_start = null, attempt = attempt + 1 where uri = ?",
            arrayOf(FileState.PENDING.name, uri))

    /**
     * Resets every FAILED row at once, clearing its error, unlike nextAttempt.
     */
    fun retryFailed() {
        writableDatabase.execSQL(
            "update files set state = ?, sha = null, error = null, tx_start = null, attempt = attempt + 1 where state = ?",
            arrayOf(FileState.PENDING.name, FileState.FAILED.name))
    }

    fun known(uri: String): Boolean =
        readableDatabase.rawQuery("select 1 from files where uri = ?", arrayOf(uri)).use { it.moveToFirst() }

    // ---- counts --------------------------------------------------------

    /** Counted from the ledger. Removed files stay out of the totals; byte
        sums are the files' source sizes. */
    fun counts(): Counts {
        var all = 0; var verified = 0; var verifying = 0; var pending = 0; var failed = 0
        var noSpace = 0; var removed = 0; var allBytes = 0L; var verifiedBytes = 0L
        // Only states that have rows come back as groups, so absent states stay 0.
        readableDatabase.rawQuery("select state, count(*), sum(size) from files group by state", null).use { c ->
            while (c.moveToNext()) {
                val n = c.getInt(1); val bytes = c.getLong(2)
                val state = FileState.valueOf(c.getString(0))
                // REMOVED rows feed only their own count: 3 VERIFIED rows and 2 REMOVED rows give
                // all = 3.
                if (state != FileState.REMOVED) { all += n; allBytes += bytes }
                when (state) {
                    FileState.VERIFIED -> { verified = n; verifiedBytes = bytes }
                    FileState.VERIFYING -> verifying = n
                    FileState.PENDING -> pending = n
                    FileState.FAILED -> failed = n
                    FileState.NO_SPACE -> noSpace = n
                    FileState.REMOVED -> removed = n
                }
            }
        }
        return Counts(all, verified, verifying, pending, failed, noSpace, removed, allBytes, verifiedBytes)
    }

    // ---- the journal ---------------------------------------------------

    override fun log(text: String) {
        // Each line goes to logcat and to the journal table.
        Log.i("UDA", text)
        // The trim deletes ids at or below max minus 3000: with max id 5000, ids up to 2000 go,
        // leaving 2001 to 5000.
        writableDatabase.apply {
            insert("journal", null, ContentValues().apply {
                put("at", System.currentTimeMillis()); put("text", text)
            })
            // Keep only the last 3000 lines.
            execSQL("delete from journal where id <= (select max(id) from journal) - 3000")
        }
    }

    /**
     * Newest entries first, as (timestamp, text) pairs.
     */
    fun journal(limit: Int = 300): List<Pair<Long, String>> =
        readableDatabase.rawQuery("select at, text from journal order by id desc limit $limit", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) }
        }

    /** Forgets every file row and the record of what left the phone. */
    fun forget() {
        // The journal is kept.
        writableDatabase.execSQL("delete from files")
        writableDatabase.execSQL("delete from left_phone")
    }
}
