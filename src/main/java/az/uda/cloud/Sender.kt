package az.uda.cloud

import java.io.IOException
import kotlinx.coroutines.delay

/**
 * Puts a batch on the PC and carries it there, end to end: start the batch,
 * wait for the PC to accept it if it asks, then upload each file, resuming
 * after dropped connections.
 *
 * Pauses are injected through [pause]; by default they are real delays.
 */
internal class Sender(
    private val lan: Lan,
    private val pause: suspend (Long) -> Unit = { ms -> delay(ms) },
) {
    /**
     * Send [files] as one batch, awaiting the user's decision if the PC asks
     * for one.
     *
     * [report] is told where the batch is. It is called on the coroutine doing
     * the work, so the caller decides what that means - a UI state write, or
     * nothing at all.
     *
     * @throws LanException the PC named a failure, declined the batch, or did
     * not decide in time.
     * @throws IOException the PC could not be reached, or one file's upload
     * dropped more than [MAX_DROPS] times.
     */
    @Suppress("LoopWithTooManyJumpStatements")
    suspend fun run(files: List<Outgoing>, report: (Sending) -> Unit) {
        // Totals use the full list so progress keeps counting across restarted batches.
        val total = files.sumOf { it.size }
        var done = 0L
        var forgetStreak = 0
        // Files still to send. After the PC forgets the batch, the files it
        // had already finished are dropped from here.
        var remaining = files
        // Only an empty list reaches the loop's end; a full send returns from inside.
        while (remaining.isNotEmpty()) {
            report(Sending.Connecting)
            val (batchId, decision) = lan.start(remaining)
            var state = decision
            var slept = 0
            while (state == "waiting") {
                report(Sending.Waiting)
                pause(1_000)
                state = lan.status(batchId).first
                // A PC still waiting after WAIT_SECONDS polls is reported the same way as a
                // decline.
                if (++slept > WAIT_SECONDS) throw LanException(410, "declined")
            }
            if (state == "declined") throw LanException(410, "declined")

            try {
                for ((i, out) in remaining.withIndex()) {
                    // Snapshot of bytes finished before this file; the progress lambda must not
                    // see later additions to done.
                    val alreadyDone = done
                    send(batchId, i, out) { sent ->
                        report(
                            Sending.Progress(files.size - remaining.size + i + 1, files.size, out.name, alreadyDone + sent, total),
                        )
                    }
                    done += out.size
                }
                return
            } catch (forgot: Forgotten) {
                // The PC no longer knows this batch. Start a new one with
                // what it still lacks - bounded, so a PC that never remembers
                // surfaces as an error instead of a loop.
                if (++forgetStreak > 3) throw LanException(404, "batch_not_found")
                // Forgotten.index counts within remaining, so this drops the files the PC already
                // finished. E.g. 5 files, forgotten at index 2: three remain, and the first
                // reports as file 5 - 3 + 0 + 1 = 3.
                remaining = remaining.drop(forgot.index)
            }
        }
        // Nothing to send.
    }

    /**
     * The one file's upload, to completion. Resumes from what the PC already
     * holds, and caps the mismatch retries so a PC that can never have what
     * is sent surfaces as an error rather than a loop.
     *
     * Two faults are recovered in here instead of being bubbled up:
     *  - A dropped connection (`IOException`) is absorbed by backing off,
     *    asking the PC what it holds and carrying on from there.
     *  - The PC losing the batch surfaces as [Forgotten], because recovery
     *    means a fresh `start`.
     *
     * Both are capped: a PC that can never have what is sent gives up with
     * its own error instead of looping forever.
     */
    @Suppress("ThrowsCount")
    private suspend fun send(batchId: String, index: Int, out: Outgoing, onSent: (Long) -> Unit) {
        var offset = 0L
        var mismatches = 0
        var drops = 0
        while (true) {
            try {
                val received = lan.put(batchId, index, offset, out, onSent)
                // A short put is not an error; loop again from what the PC holds.
                if (received >= out.size) return
                offset = received
            } catch (refusal: LanException) {
                if (refusal.status == 409 && refusal.received != null) {
                    // Resume from the offset the PC reports; anything but
                    // offset_wrong backs off first.
                    if (refusal.code != "offset_wrong") pause(1_000)
                    offset = refusal.received
                } else if (refusal.status == 422) {
                    // Two restarts from zero are allowed; the third 422 is rethrown.
                    if (++mismatches > 2) throw refusal
                    // Start this file over from the beginning.
                    offset = 0
                } else if (refusal.status == 404) {
                    throw Forgotten(index)
                } else {
                    throw refusal
                }
            } catch (drop: IOException) {
                // The seventh drop of one file is rethrown; back-offs run 2 s, 4 s, … 12 s, 42 s
                // in all.
                if (++drops > MAX_DROPS) throw drop
                // Connection lost: back off, then carry on from exactly what
                // the PC holds of this file.
                pause(drops * 2_000L)
                try {
                    val (_, received) = lan.status(batchId)
                    // A PC that lists nothing for this file means it holds none of it.
                    offset = received.getOrElse(index) { 0L }
                } catch (lost: LanException) {
                    // A 404 from status also means the batch is gone.
                    if (lost.status == 404) throw Forgotten(index)
                    throw lost
                } catch (_: IOException) {
                    // The PC is not answering status either - retry the put
                    // from the current offset.
                }
            }
        }
    }

    /** The PC lost the batch; send again from file [index] onward. */
    private class Forgotten(val index: Int) : Exception()

    companion object {
        /** Status polls, one per second, while the PC decides, before giving up. */
        const val WAIT_SECONDS = 660

        /** Connection drops tolerated within one file's upload. */
        const val MAX_DROPS = 6
    }
}
