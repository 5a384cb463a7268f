package az.uda.cloud

import androidx.compose.runtime.MutableState

/**
 * e must be non-null, or the call throws before any request is sent.
 */
suspend fun resendRegisterCode(api: Api, e: String?, note: MutableState<String>) {
    // The note changes only after emailCode returns without throwing.
    api.emailCode(e!!, "register"); note.value = "Новый код отправлен."
}
