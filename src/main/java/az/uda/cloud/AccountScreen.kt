package az.uda.cloud

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.ZoneId

// Counts sampled pixels (every second column and row) whose summed RGB is below the cutoff.
private fun darkPixels(bitmap: Bitmap, cutoff: Int): Int {
    var count = 0
    var x = 0
    while (x < bitmap.width) {
        var y = 0
        while (y < bitmap.height) {
            val pixel = bitmap.getPixel(x, y)
            // Alpha is ignored, so the sum runs from 0 to 765 and a cutoff above 765 counts every
            // sampled pixel.
            val brightness = android.graphics.Color.red(pixel) + android.graphics.Color.green(pixel) + android.graphics.Color.blue(pixel)
            if (brightness < cutoff) count++
            y += 2
        }
        // Stepping by two samples about a quarter of the pixels. A 101×100 bitmap checks 51
        // columns × 50 rows = 2550 pixels.
        x += 2
    }
    return count
}

// The profile header: the photo with an edit-on-tap surface over the name.
@Composable
private fun AvatarHeader(
    profile: Profile?,
    avatar: ImageBitmap?,
    requests: Map<String, MoneyRequest>,
    onProfile: () -> Unit,
    onOpenRequest: (String) -> Unit,
) {
    val first = profile?.firstname.orEmpty()
    val last = profile?.lastname.orEmpty()
    val ring = MaterialTheme.colorScheme.surface
    Surface(
        tonalElevation = 1.dp,
        shadowElevation = 6.dp,
        onClick = onProfile,
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier.size(72.dp)
                        .avatarRing(ring)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                if (avatar != null) {
                    Image(
                        bitmap = avatar,
                        // Cropped to fill the circle.
                        contentDescription = "Моя аватарка",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Text(
                        text = initials(first, last),
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
            }
            Column(
                modifier = Modifier.padding(start = 16.dp).weight(1f),
            ) {
                Text(
                    text = "$first $last".trim().ifEmpty { "Профиль" },
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = "Данные и подключенные аккаунты",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Pending money requests, each opens on tap.
                for (request in requests.values) {
                    Text(
                        text = "Запрос на оплату из «${request.source}»",
                        color = MaterialTheme.colorScheme.error,
                        modifier =
                            Modifier.clickable { onOpenRequest(request.id) }
                                .padding(top = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * take(1) on an empty name adds nothing, so "Ivan" and "" give "I", and two empty names give "?".
 */
private fun initials(
    first: String,
    last: String,
): String = (first.take(1) + last.take(1)).uppercase().ifEmpty { "?" }

@Composable
private fun PlanCard(
    space: Space?,
    onPlans: () -> Unit,
) {
    Card(
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val until = Gallery.time(space?.planUntil)
            // A plan name is shown only when planUntil also parses to a time. Otherwise a space
            // with no limit reads as unlimited, and a null space falls through to the free plan.
            val title =
                if (space?.plan != null && until != null) {
                    "Тариф «${space.plan}» до ${Gallery.date(until, ZoneId.systemDefault())}"
                } else if (space != null && space.limit == null) {
                    "Без лимита"
                } else {
                    "Бесплатный тариф"
                }
            Text(title, style = MaterialTheme.typography.titleMedium)
            // The bar and the "of" total need a limit. An unlimited space shows only the used
            // amount, and a null space shows no usage line.
            if (space?.limit != null) {
                LinearProgressIndicator(
                    progress = { fraction(space.used, space.limit) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("Занято ${Money.size(space.used)} из ${Money.size(space.limit)}")
            } else if (space != null) {
                Text("Занято ${Money.size(space.used)}")
            }
            // The plans button appears only for limited spaces, so unlimited and null spaces never
            // offer it.
            if (space?.limit != null) {
                Button(onClick = onPlans, modifier = Modifier.fillMaxWidth()) {
                    Text("Другие тарифы и промокоды", textAlign = TextAlign.Center)
                }
            }
        }
    }
}

@Composable
private fun RowScope.SortChip(
    selected: Boolean,
    text: String,
    onClick: () -> Unit,
) {
    // weight(1f) gives every chip in the row an equal share. With softWrap off, a long label stays
    // on one line instead of growing the chip's height.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, textAlign = TextAlign.Center, softWrap = false) },
        modifier = Modifier.weight(1f),
    )
}
