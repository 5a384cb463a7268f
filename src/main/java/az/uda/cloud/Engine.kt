/*
 * Uploads media items one by one from a ledger, records each result back into it, and reduces
 * failures to a single Outcome for the caller. run first polls rows the server is still checking,
 * then repeatedly takes the next row, hashes it, sends it through the uploader and sorts any
 * exception into a per-file or a whole-run reaction. Rows left waiting are polled by settle,
 * briefly after each waiting upload and for up to three minutes at the end. The optional
 * free-space budget is shared across files and shrinks only when a non-resumed upload ends up
 * waiting.
 */
package az.uda.cloud

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.json.JSONException

/**
 * A null free disables the size check before uploading.
 */
class Engine(
    private val ledger: Ledger,
    private val uploader: Uploader,
    private val now: (Now) -> Unit,
    private val txBytes: () -> Long,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private var free: Long? = null,
) {
    private companion object {
        const val POLL_MS = 1_000L
        const val QUICK_WAIT_MS = 20_000L
        const val FINAL_WAIT_MS = 180_000L
        const val MAX_ATTEMPTS = 3
    }

    // Counts files that reach verified during this run, whether from a direct send result or from
    // polling in settle.
    var verifiedThisRun: Int = 0
        private set

    suspend fun run(): Outcome {
        return try {
            // With a zero wait, settle makes exactly one pass over rows already verifying, because
            // waited 0 >= 0 returns after that pass.
            settle(0)
            while (true) {
                coroutineContext.ensureActive()
                val row = ledger.next() ?: break
                try {
                    // Read failures and per-file rejections mark only this row and the loop
                    // continues; a non-null result from outcomeOfFailure ends the whole run.
                    upload(row)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: SourceException) {
                    ledger.log("${row.item.label}: файл не прочитан (${e.message})")
                    ledger.failed(row.item.uri, "read_failed")
                } catch (_: SecurityException) {
                    ledger.log("нет доступа к медиатеке")
                    return Outcome.NO_ACCESS
                } catch (e: IOException) {
                    outcomeOfFailure(row, e)?.let { return it }
                } catch (e: JSONException) {
                    outcomeOfFailure(row, e)?.let { return it }
                }
            }
            // Rows still verifying after the final wait are left for a later run, which is why the
            // outcome becomes RETRY.
            settle(FINAL_WAIT_MS)
            return if (ledger.verifying().isEmpty()) Outcome.DONE
            else {
                ledger.log("сервер ещё проверяет ${ledger.verifying().size} файл(ов), проверю позже")
                Outcome.RETRY
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: SecurityException) {
            ledger.log("нет доступа к медиатеке")
            return Outcome.NO_ACCESS
        } catch (e: IOException) {
            // Errors outside a row's upload, mostly from settle, carry no row, so the per-file
            // reactions yield null and the run falls back to RETRY.
            return outcomeOfFailure(null, e) ?: Outcome.RETRY
        } catch (e: JSONException) {
            return outcomeOfFailure(null, e) ?: Outcome.RETRY
        }
    }

    private fun outcomeOfFailure(row: Row?, e: Exception): Outcome? {
        // For ApiException the label is status and code; otherwise it is the class name, such as
        // SocketTimeoutException.
        val what = if (e is ApiException) "${e.status} ${e.code}" else e.javaClass.simpleName
        val who = row?.item?.label ?: "проверка"
        return when (Failures.react(e)) {
            Reaction.SIGN_IN -> {
                ledger.log("$who: сессия закончилась ($what), нужен вход")
                Outcome.SIGN_IN
            }
            Reaction.RETRY_LATER -> {
                ledger.log("$who: сбой ($what), повторю позже")
                Outcome.RETRY
            }
            Reaction.NEW_UPLOAD -> {
                row?.let { again(it, what) }
                null
            }
            Reaction.THIS_FILE_FAILED -> {
                row?.let {
                    ledger.log("$who: сервер отказал ($what)")
                    ledger.failed(it.item.uri, what)
                }
                null
            }
            Reaction.NO_SPACE -> {
                row?.let {
                    ledger.log("$who: не помещается в лимит")
                    ledger.noSpace(it.item.uri)
                }
                null
            }
        }
    }

    private fun again(row: Row, what: String) {
        // Attempts count from zero: with MAX_ATTEMPTS 3, attempts 0 and 1 get a new upload, while
        // attempt 2 gives 2+1 >= 3 and is marked failed.
        if (row.attempt + 1 >= MAX_ATTEMPTS) {
            ledger.log("${row.item.label}: не удалось после $MAX_ATTEMPTS попыток ($what)")
            ledger.failed(row.item.uri, what)
        } else {
            ledger.log("${row.item.label}: новая загрузка ($what)")
            ledger.nextAttempt(row.item.uri)
        }
    }

    private suspend fun upload(row: Row) {
        val item = row.item
        val resumed = row.txStart != null
        // Resumed rows, recognised by a saved txStart, skip the size check.
        if (!resumed) free?.let { space ->
            if (item.size > space) {
                ledger.log(
                    "${item.label}: не помещается в лимит, ${Parts.mb(item.size)}, " +
                        "свободно ${Parts.mb(space)}",
                )
                ledger.noSpace(item.uri)
                return
            }
        }

        // The hash and the byte-counter baseline are saved before sending, so a resumed row reuses
        // them instead of rehashing or moving the baseline.
        val sha = row.sha ?: uploader.sha256(item) {
            if (it is Progress.Hashing) now(Now.Hashing(item.name, it.done, it.total))
        }.also { ledger.saveSha(item.uri, it) }

        val txStart = row.txStart ?: txBytes().also { ledger.saveTxStart(item.uri, it) }

        when (val sent = uploader.send(item, sha, row.attempt) {
            if (it is Progress.Sending) now(Now.Sending(item.name, it.done, it.total))
        }) {
            Sent.Verified -> verified(item, txStart)
            Sent.Removed -> ledger.removed(item.uri)
            is Sent.Waiting -> {
                ledger.waiting(item.uri, sent.uploadId)
                // For example, 100 MB free minus a 30 MB item leaves 70 MB, and the result is
                // clamped at zero.
                if (!resumed) free = free?.let { maxOf(0, it - item.size) }
                now(Now.Verifying(item.name))
                settle(QUICK_WAIT_MS)
            }
        }
    }

    // Дельта считается от момента старта загрузки именно этого файла.
    private fun verified(item: MediaItem, txStart: Long?) {
        val tx = txBytes()
        // If the counter is lower than the baseline, the delta is left out rather than shown as
        // negative.
        val delta = if (txStart != null && tx >= txStart)
            ", система насчитала отправленных приложением ${Parts.mib(tx - txStart)}" +
                " с начала загрузки этого файла"
        else ""
        ledger.log("${item.label}: сервер проверил SHA-256, файл в состоянии verified$delta")
        ledger.verified(item.uri)
        verifiedThisRun++
    }

    private suspend fun settle(waitMs: Long) {
        var waited = 0L
        while (true) {
            for (row in ledger.verifying()) {
                try {
                    // The non-null assertion relies on verifying rows having an upload id stored
                    // by ledger.waiting; any other state is simply polled again on the next pass.
                    when (val state = uploader.state(row.uploadId!!)) {
                        "verified" -> verified(row.item, row.txStart)
                        "expired", "failed", "aborted" -> again(row, state)
                    }
                } catch (e: ApiException) {
                    // Only NEW_UPLOAD is handled here; other API errors propagate to run's outer
                    // catch.
                    if (Failures.react(e) == Reaction.NEW_UPLOAD) again(row, "${e.status} ${e.code}")
                    else throw e
                }
            }
            // The check runs after each pass, and waited counts only pause time, so QUICK_WAIT_MS
            // of 20_000 allows up to 21 passes.
            if (waited >= waitMs || ledger.verifying().isEmpty()) return
            coroutineContext.ensureActive()
            pause(POLL_MS)
            waited += POLL_MS
        }
    }
}
