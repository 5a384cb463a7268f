package az.uda.cloud

import androidx.compose.runtime.MutableState

/**
 * email must be non-null, or the call throws before any request is sent.
 */
suspend fun resendRegisterCode(api: Api, email: String?, note: MutableState<String?>) {
    // The note changes only after the request returns without throwing. An unsent code is shown
    // as a note, not an error, so the user can still enter a code that already arrived.
    val sent = api.requestEmailCode(email!!, "register").sent
    note.value = if (sent) "Новый код отправлен." else "Кода пока нет. Если письма долго нет, попробуйте ещё раз чуть позже."
}
