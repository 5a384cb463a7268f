package az.uda.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signInWithGoogle(
    api: Api,
    device: String,
    context: Context,
    clientId: String,
    invite: MutableState<String>,
    onDone: () -> Unit,
) {
    // The token is fetched on the main dispatcher; the second result feeds startFor.
    val (token, e) = withContext(Dispatchers.Main) { GoogleSignIn.token(context, clientId) }
    // startFor and onDone run only if google returns without throwing.
    api.google(token, invite.value.trim(), device); startFor(context, e); withContext(Dispatchers.Main) {
        onDone()
    }
}
