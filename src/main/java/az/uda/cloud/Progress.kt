/*
 * Reports hashing or sending progress as done out of total.
 */
package az.uda.cloud

sealed interface Progress {
    data class Hashing(val done: Long, val total: Long) : Progress
    data class Sending(val done: Long, val total: Long) : Progress
}
