package az.uda.cloud

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Opens the terms of use on the site in the browser. */
@Composable
fun TermsLink() {
    val context = LocalContext.current
    TextButton(onClick = {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example/terms")))
    }) { Text("Условия использования") }
}
