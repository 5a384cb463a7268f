/*
 * Requests a share link on the IO dispatcher. On success it closes and opens a plain-text share
 * chooser carrying the url; on failure it stores an error message. Either way busy is then set to
 * false.
 */
package az.uda.cloud

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShareLinkTask(
    private val api: Api,
    private val nodeId: String,
    private val days: MutableState<Int?>,
    private val onClose: () -> Unit,
    private val context: Context,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        runCatching { withContext(Dispatchers.IO) { requestLink() } }
            .onSuccess { url ->
                onClose()
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, url)
                context.startActivity(Intent.createChooser(send, "Поделиться ссылкой"))
            }
            .onFailure { error.value = when {
                // A not_found ApiException gets a fixed explanatory text; every other failure
                // falls back to message(it).
                it is ApiException && it.code == "not_found" ->
                    "Этим файлом пока нельзя поделиться: он ещё не проверен в облаке или лежит в корзине."
                else -> message(it)
            } }
        // Reached after either outcome, so the busy flag is cleared whether or not a link came
        // back.
        busy.value = false
    }

    private suspend fun requestLink(): String = ShareRequest(api, nodeId, days)()
}
