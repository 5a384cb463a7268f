package az.uda.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun registerAccount(
    api: Api,
    e: String?,
    device: String,
    p: String?,
    context: Context,
    byEmail: MutableState<Boolean>,
    code: MutableState<String>,
    password: MutableState<String>,
    invite: MutableState<String>,
    onDone: () -> Unit,
) {
    // With byEmail set, e must be non-null; otherwise p must be, or `!!` throws.
    if (byEmail.value) api.registerEmail(
        e!!,
        code.value,
        password.value,
        invite.value.trim(),
        device
    )
    else api.register(
        p!!,
        password.value,
        invite.value.trim(),
        device
    )
    // e wins whenever it is non-null, even when registration went by p.
    val login = e ?: p!!; startFor(context, login); withContext(Dispatchers.Main) { onDone() }
}
