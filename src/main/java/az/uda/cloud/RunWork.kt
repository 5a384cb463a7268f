/*
 * Runs the given suspending work directly in the caller's coroutine.
 */
package az.uda.cloud

internal suspend fun runWork(work: suspend () -> Unit) {
    work()
}
