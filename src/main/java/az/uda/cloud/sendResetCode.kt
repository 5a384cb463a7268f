package az.uda.cloud

import androidx.compose.runtime.MutableState

/**
 * e must be non-null; codeSent becomes true only after emailCode succeeds.
 */
suspend fun sendResetCode(api: Api, e: String?, codeSent: MutableState<Boolean>) {
    api.emailCode(e!!, "reset"); codeSent.value = true
}
