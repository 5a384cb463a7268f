package az.uda.cloud

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun registerAccount(
    api: Api,
    email: String?,
    device: String,
    phone: String?,
    context: Context,
    byEmail: Boolean,
    code: String,
    password: String,
    invite: String,
    onDone: () -> Unit,
) {
    // With byEmail set, email must be non-null; otherwise phone must be, or `!!` throws.
    if (byEmail) api.registerEmail(
        email!!,
        code,
        password,
        invite.trim(),
        device
    )
    else api.register(
        phone!!,
        password,
        invite.trim(),
        device
    )
    // The session is for the identifier the registration went by.
    val login = if (byEmail) email!! else phone!!
    startFor(context, login)
    withContext(Dispatchers.Main) { onDone() }
}
