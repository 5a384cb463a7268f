package az.uda.cloud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/** Экран не гаснет, пока composable на экране; флаг снимается при dispose. */
@Composable
fun KeepScreenOn() {
    val view = LocalView.current
    // Keyed on view, so a replaced view loses the flag first.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}
