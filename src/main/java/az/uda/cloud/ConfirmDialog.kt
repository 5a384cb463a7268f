/*
 * Shows a two-button confirmation dialog whose caller owns all of its state: it passes the texts,
 * whether the action is running and the last failure, and it gets the two taps back. The dialog
 * never closes by itself. It disappears only when the caller stops composing it, so onConfirm has
 * to decide that.
 */
package az.uda.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Asks to confirm an action; while [working] both buttons wait, a failure shows as [error]. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    working: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A tap outside or the back key still reaches onDismiss while working, because only the two
    // buttons are disabled then.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(message)
                // The failure text sits under the message, in the theme's error color. It goes
                // away as soon as the caller passes null.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = !working) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !working) { Text("Отмена") } },
    )
}
