/*
 * Tracks a send from idle through preparing, connecting, waiting and per-file progress, ending
 * either in a summary of what was sent or in a failure message.
 */
package az.uda.cloud

/** Что сейчас делает отправка. */
sealed interface Sending {
    data object Idle : Sending
    data class Preparing(val done: Int, val total: Int) : Sending
    data object Connecting : Sending
    data object Waiting : Sending
    data class Progress(val index: Int, val count: Int, val name: String, val sentBytes: Long, val totalBytes: Long) : Sending
    data class Done(val count: Int, val bytes: Long, val computer: String) : Sending
    data class Failed(val message: String) : Sending
}
