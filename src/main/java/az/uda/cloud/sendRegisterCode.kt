package az.uda.cloud

import androidx.compose.runtime.MutableState

/**
 * e must be non-null, or the call throws before any request is sent.
 */
suspend fun sendRegisterCode(api: Api, e: String?, codeSent: MutableState<Boolean>) {
    // codeSent becomes true only if emailCode returns without throwing.
    api.emailCode(e!!, "register"); codeSent.value = true
}
