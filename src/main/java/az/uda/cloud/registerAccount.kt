package az.uda.cloud

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun registerAccount(
    api: Api,
    e: String?,
    device: String,
    p: String?,
    context: Context,
    byEmail: Boolean,
    code: String,
    password: String,
    invite: String,
    onDone: () -> Unit,
) {
    // With byEmail set, e must be non-null; otherwise p must be, or `!!` throws.
    if (byEmail) api.registerEmail(
        e!!,
        code,
        password,
        invite.trim(),
        device
    )
    else api.register(
        p!!,
        password,
        invite.trim(),
        device
    )
    // The session is for the identifier the registration went by.
    val login = if (byEmail) e!! else p!!; startFor(context, login); withContext(Dispatchers.Main) { onDone() }
}
