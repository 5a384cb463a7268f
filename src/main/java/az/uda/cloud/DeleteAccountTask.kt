/*
 * Deletes the account on the IO dispatcher using the current passwordState value; success calls
 * onDeleted, failure writes a message into errorState, and busyState is set false after either
 * outcome.
 */
package az.uda.cloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delete the account on the server; on failure show the error, then clear the busy flag. */
class DeleteAccountTask(
    private val api: Api,
    private val passwordState: MutableState<String>,
    private val onDeleted: () -> Unit,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) { api.deleteAccount(passwordState.value) }
        }.onSuccess { onDeleted() }
            .onFailure {
                // The invalid-credentials code gets a fixed message, and every other failure is
                // turned into text by message.
                errorState.value =
                    if (it is ApiException && it.code == "auth_invalid_credentials")
                        "Неверный пароль."
                    else message(it)
            }
        busyState.value = false
    }
}
