package az.uda.cloud

import androidx.compose.runtime.MutableState

/**
 * email must be non-null, or the call throws before any request is sent.
 */
suspend fun sendRegisterCode(api: Api, email: String?, codeSent: MutableState<Boolean>) {
    // codeSent becomes true only if emailCode returns without throwing.
    api.emailCode(email!!, "register")
    codeSent.value = true
}
