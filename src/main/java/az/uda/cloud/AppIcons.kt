package az.uda.cloud

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's own names for the material icons its screens use. */
object AppIcons {
    /** Резервная копия в облако. */
    val cloud: ImageVector get() = Icons.Outlined.Cloud

    /** Передача на компьютер по Wi-Fi. */
    val transfer: ImageVector get() = Icons.Outlined.Wifi
}
