/*
 * Reads days.value only when invoked and passes it, possibly null, with nodeId to api.share.
 */
package az.uda.cloud

import androidx.compose.runtime.MutableState

internal class ShareRequest(
    private val api: Api,
    private val nodeId: String,
    private val days: MutableState<Int?>,
) {
    suspend operator fun invoke(): String = api.share(nodeId, days.value)
}
