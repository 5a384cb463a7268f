/*
 * ShareLinks turns a link's expiry and open count into Russian labels and lists the expiry
 * choices. LinksScreen loads the user's links once on the IO dispatcher, then shows a loading bar,
 * an error, an empty note or one card per link. From each card the URL can be handed to a share
 * chooser, or the link can be closed, which removes it from the shown list on success.
 */
package az.uda.cloud

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Сроки публичной ссылки, в днях; null — без срока. */
object ShareLinks {

    /**
     * Each entry pairs a term in days with its label; the null entry is the option with no expiry.
     */
    val terms: List<Pair<Int?, String>> = listOf(
        1 to "1 день",
        7 to "7 дней",
        30 to "30 дней",
        null to "Без срока, пока не закрою",
    )

    fun term(expiresAt: String?, now: Long, zone: ZoneId): String {
        // When Gallery.time yields null the link has no expiry; a time at or before now counts as
        // expired, and a later one is shown as a date in the given zone.
        val until = Gallery.time(expiresAt) ?: return "Без срока"
        return if (until <= now) "Срок истёк" else "До ${Gallery.date(until, zone)}"
    }

    fun opened(n: Int): String {
        if (n == 0) return "Ещё не открывали"
        val word = when {
            // Russian plural: a last digit of 2 to 4 takes «раза» unless the last two digits are
            // 12 to 14, so 3 and 22 give «раза» while 1, 5, 13 and 21 give «раз».
            n % 10 in 2..4 && n % 100 !in 12..14 -> "раза"
            else -> "раз"
        }
        return "Открывали $n $word"
    }
}

/**
 * Раздел «Ссылки»: здесь видно, какие ссылки на файлы открыты,
 * и любую из них можно закрыть.
 */
@Composable
internal fun LinksScreen(api: Api) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means the list has not arrived yet; together with error it decides between the loading
    // bar, the empty note and the cards.
    var shares by remember { mutableStateOf<List<Share>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // One flag for the whole screen: while a close request runs, every button on every card is
    // disabled.
    var busy by remember { mutableStateOf(false) }

    // Keyed on Unit, the load runs once when the screen enters composition and is not retried
    // after a failure.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            runCatching { api.shares() }
                .onSuccess { shares = it }
                .onFailure { error = it.message() }
        }
    }

    Text("Ссылки на файлы", style = MaterialTheme.typography.headlineSmall)
    Text(
        "По ссылке файл можно открыть и скачать без аккаунта. " +
            "Закрытая ссылка перестаёт работать сразу.",
        style = MaterialTheme.typography.bodySmall,
    )

    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    val links = shares
    if (links == null && error == null) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    if (links != null && links.isEmpty()) {
        Text(
            "Открытых ссылок нет. Ссылку на файл можно получить в галерее: " +
                "откройте файл и нажмите «Ссылка».",
        )
    }

    // After a failed load shares stays null, so no cards are drawn and only the error shows.
    links?.forEach { share ->
        Card {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    if (share.name.isEmpty()) "Файл" else share.name,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The time is read on each recomposition, so a link whose expiry passes shows as
                // expired only after the screen redraws.
                Text(
                    "${ShareLinks.term(share.expiresAt, System.currentTimeMillis(), ZoneId.systemDefault())} · " +
                        ShareLinks.opened(share.downloads),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (share.inTrash) {
                    Text(
                        "Файл в корзине облака, ссылка не открывается.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Hands the URL as plain text to a system chooser; the service is not called.
                    TextButton(
                        onClick = {
                            val send = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, share.url)
                            context.startActivity(
                                Intent.createChooser(send, "Поделиться ссылкой"),
                            )
                        },
                        enabled = !busy, content = { Text("Поделиться") },
                    )
                    // busy is set and the old error cleared before launching, so no second close
                    // can start while this one runs.
                    TextButton(
                        onClick = {
                            busy = true
                            error = null
                            scope.launch {
                                runCatching {
                                    withContext(Dispatchers.IO) { api.closeShare(share.id) }
                                }.onSuccess {
                                    // Filters the current state by id, not the list captured when
                                    // drawing, so only the closed link disappears.
                                    shares = shares?.filterNot { it.id == share.id }
                                }.onFailure {
                                    error = it.message()
                                }
                                // Reached after both success and failure, re-enabling the buttons.
                                busy = false
                            }
                        },
                        enabled = !busy, content = { Text("Закрыть") },
                    )
                }
            }
        }
    }
}
