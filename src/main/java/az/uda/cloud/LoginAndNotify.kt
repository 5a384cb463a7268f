/*
 * Logs in, calls startFor, then runs onDone on the main thread.
 */
package az.uda.cloud

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginAndNotify(api: Api, who: String?, device: String, context: Context, password: String, onDone: () -> Unit) {
    // A null who throws here, before any login request is sent.
    api.login(who!!, password, device)
    startFor(context, who)
    withContext(Dispatchers.Main) { onDone() }
}
