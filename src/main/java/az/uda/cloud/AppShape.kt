package az.uda.cloud

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** The app's card shapes. */
object AppShape {
    val large = RoundedCornerShape(16.dp)
}
