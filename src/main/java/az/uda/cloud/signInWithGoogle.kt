package az.uda.cloud

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signInWithGoogle(
    api: Api,
    device: String,
    context: Context,
    clientId: String,
    invite: String,
    onDone: () -> Unit,
) {
    // The token is fetched on the main dispatcher; the account feeds startFor.
    val (token, account) = withContext(Dispatchers.Main) { GoogleSignIn.token(context, clientId) }
    // startFor and onDone run only if google returns without throwing.
    api.google(token, invite.trim(), device)
    startFor(context, account)
    withContext(Dispatchers.Main) {
        onDone()
    }
}
