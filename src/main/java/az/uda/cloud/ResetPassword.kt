/*
 * Resets the password through the API, then on the main thread returns the form to login mode with
 * the account prefilled.
 */
package az.uda.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetPasswordAndNotify(api: Api, email: String?, code: MutableState<String>, password: MutableState<String>, mode: MutableState<Mode>, error: MutableState<String?>, note: MutableState<String?>, codeSent: MutableState<Boolean>, account: MutableState<String>) {
    // If this request throws, none of the state below changes.
    api.resetPassword(email!!, code.value, password.value)
    withContext(Dispatchers.Main) {
        mode.value = Mode.LOGIN
        error.value = ""
        note.value = ""
        code.value = ""
        codeSent.value = false
        password.value = ""
        account.value = email
        // This overwrites the blank set above, so only this notice stays shown.
        note.value = "Пароль изменён. Войдите с новым паролем."
    }
}
