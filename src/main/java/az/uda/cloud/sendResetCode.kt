package az.uda.cloud

import androidx.compose.runtime.MutableState

/**
 * email must be non-null; codeSent becomes true only after emailCode succeeds.
 */
suspend fun sendResetCode(api: Api, email: String?, codeSent: MutableState<Boolean>) {
    api.emailCode(email!!, "reset")
    codeSent.value = true
}
