package az.uda.cloud

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A thin ring of [color] around a round avatar, the picture kept inside it. */
fun Modifier.avatarRing(color: Color): Modifier = border(3.dp, color, CircleShape).padding(3.dp)
