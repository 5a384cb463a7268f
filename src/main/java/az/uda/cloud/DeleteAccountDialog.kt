/*
 * Collects the account password and hands it to the caller on confirmation. The caller runs the
 * deletion and feeds back whether it is working and any failure. The typed text lives only in this
 * dialog's remembered state, so it starts empty each time the dialog enters composition again.
 */
package az.uda.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/** Asks for the password before the account and all its files are deleted. */
@Composable
fun DeleteAccountDialog(
    working: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered for as long as the dialog stays composed. While it is empty, the delete button
    // stays off.
    var password by remember { mutableStateOf("") }
    // Outside taps and back call onDismiss even while working. Only the buttons are gated.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Удалить аккаунт?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Аккаунт и все файлы в облаке удалятся безвозвратно. Для подтверждения введите пароль.")
                // Each keystroke replaces the remembered password, and the confirm button reads it
                // at tap time.
                PasswordField(password, "Пароль") { password = it }
                // A failure from the caller shows under the field and leaves the typed password in
                // place, so the user can correct it and try again.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(password) }, enabled = !working && password.isNotEmpty()) {
                // The confirm button is enabled only when nothing is running and the field is not
                // empty, so onConfirm never receives an empty string.
                Text("Удалить", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !working) { Text("Отмена") } },
    )
}
