/*
 * Draws one square grid cell for a shot: its preview, a length label for videos, an icon for where
 * the file lives and, when selected, a dimming layer with a check mark. The preview starts as
 * Pictures.cached and is replaced once by the result of Pictures.tile, and this restarts when
 * shot.key changes. A failed load sets the preview to null, which leaves only the background.
 */
package az.uda.cloud

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Одна плитка ленты: превью, длина видео, где лежит файл, и отметка выбора. */
@Composable
fun Tile(shot: Shot, api: Api, duration: Long?, selected: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    val picture by produceState(Pictures.cached(shot), shot.key) {
        value = runCatching { Pictures.tile(context, api, shot) }.getOrNull()
    }
    // aspectRatio(1f) makes the height follow the width, and the 1 dp padding leaves a thin gap
    // between neighbouring tiles.
    Box(modifier.aspectRatio(1f).padding(1.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
        picture?.let { Image(it, shot.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // A video whose duration is unknown still gets a generic video label instead of a time.
        if (shot.isVideo) Text(
            duration?.let { Gallery.duration(it) } ?: "Видео",
            Modifier.align(Alignment.BottomEnd).padding(4.dp),
            color = Color.White, style = MaterialTheme.typography.labelSmall,
        )
        // A when used as a value must be exhaustive, so every Place value needs a branch here.
        val (icon, description) = when (shot.place) {
            Place.PHONE_AND_CLOUD -> Icons.Filled.CloudDone to "На телефоне и в облаке"
            Place.CLOUD_ONLY -> Icons.Filled.Cloud to "Только в облаке"
            Place.UPLOADING -> Icons.Filled.CloudUpload to "Загружается"
        }
        Icon(icon, description, Modifier.align(Alignment.TopEnd).padding(4.dp).size(16.dp), tint = Color.White)
        if (selected) {
            // This box is drawn after the preview and labels, so it dims all of them. The check
            // icon is drawn later still and stays undimmed on top.
            Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f)))
            Icon(Icons.Filled.CheckCircle, "Выбрано", Modifier.align(Alignment.TopStart).padding(4.dp),
                tint = MaterialTheme.colorScheme.primary)
        }
    }
}
