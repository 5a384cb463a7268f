package az.uda.cloud

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@androidx.compose.ui.text.ExperimentalTextApi
@Composable
fun AccountScreen(
    auth: Auth,
    api: Api,
    onOpenPrivacy: () -> Unit,
    onAccountDeleted: () -> Unit,
) {
    // Launched coroutines are tied to this composition and are cancelled when the screen leaves
    // it.
    val scope = rememberCoroutineScope()

    var contacts by remember { mutableStateOf<AccountContacts?>(null) }
    val loadFailed = remember { mutableStateOf(false) }

    var dialog by remember { mutableStateOf<ChangeField?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmLogoutAll by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Loads contacts once, when the screen enters composition. On failure contacts stays null and
    // loadFailed drives the error text in ContactCard.
    LaunchedEffect(Unit) {
        try {
            contacts = api.accountContacts()
        } catch (_: Exception) {
            loadFailed.value = true
        }
    }

    /** Runs a change and reports its outcome. Returns true when it succeeded. */
    suspend fun runChange(action: suspend () -> String): Boolean {
        working = true
        actionError.value = null
        return try {
            notice = action()
            true
        } catch (e: Exception) {
            actionError.value = ApiMessage(e, "Не удалось выполнить действие. Попробуйте ещё раз.")
            false
        } finally {
            working = false
        }
    }

    // Adapts an action with no result by supplying a fixed message as the notice.
    suspend fun runChange(action: suspend () -> Unit, message: String): Boolean =
        runChange { action(); message }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ContactCard(accountContacts = contacts, failed = loadFailed.value)

        ActionSection {
            SettingsTile(title = "Сменить номер телефона", onClick = { dialog = ChangeField.PHONE })
            SettingsTile(title = "Сменить пароль", onClick = { dialog = ChangeField.PASSWORD })
        }

        ActionSection {
            SettingsTile(title = "Выйти из аккаунта", onClick = { confirmLogout = true })
            SettingsTile(title = "Выйти на всех устройствах", onClick = { confirmLogoutAll = true })
        }

        ActionSection {
            SettingsTile(title = "Политика конфиденциальности", onClick = onOpenPrivacy)
        }

        ActionSection {
            SettingsTile(
                title = "Удалить аккаунт",
                supporting = "Удаляет аккаунт и все файлы безвозвратно.",
                onClick = { confirmDelete = true },
                leadingIcon = { Icon(Icons.Outlined.WarningAmber, contentDescription = null) },
                emphasized = true,
            )
        }
    }

    // The change itself already ran inside ChangeDialog, so runChange here only stores the
    // dialog's success text as the notice; its action returns that string and cannot throw.
    dialog?.let { field ->
        ChangeDialog(
            phone = field == ChangeField.PHONE,
            api = api,
            onClose = { if (!working) dialog = null },
            onDone = { message ->
                dialog = null
                scope.launch { runChange { message } }
            },
        )
    }

    if (confirmDelete) {
        DeleteAccountDialog(
            working = working,
            error = actionError.value,
            onDismiss = {
                if (!working) {
                    // Clearing actionError on dismiss stops an old failure from showing the next
                    // time any confirm dialog opens, since all of them share this state.
                    confirmDelete = false
                    actionError.value = null
                }
            },
            onConfirm = { password ->
                scope.launch {
                    // Deletion succeeds only if auth.deleteAccount returns without throwing;
                    // onAccountDeleted runs only then. On failure the dialog stays open and shows
                    // actionError, because the error is set while confirmDelete is still true.
                    val done = runChange ({ auth.deleteAccount(password) }, "")
                    if (done) onAccountDeleted()
                }
            },
        )
    }

    if (confirmLogout) {
        ConfirmDialog(
            title = "Выйти из аккаунта?",
            message = "На этом устройстве понадобится войти заново.",
            confirmLabel = "Выйти",
            working = working,
            error = actionError.value,
            onDismiss = {
                if (!working) {
                    confirmLogout = false
                    actionError.value = null
                }
            },
            onConfirm = {
                scope.launch {
                    // On failure the dialog stays open with the error, as with deletion;
                    // onAccountDeleted runs only after a successful logout.
                    val done = runChange ({ auth.logout() }, "")
                    if (done) onAccountDeleted()
                }
            },
        )
    }

    if (confirmLogoutAll) {
        ConfirmDialog(
            title = "Выйти на всех устройствах?",
            message = "Все задания на загрузку на всех устройствах будут отменены, " +
                "после этого нужно будет войти заново.",
            confirmLabel = "Выйти везде",
            working = working,
            error = actionError.value,
            onDismiss = {
                if (!working) {
                    confirmLogoutAll = false
                    actionError.value = null
                }
            },
            onConfirm = {
                scope.launch {
                    // Same flow as the single-device logout, but it calls logoutEverywhere.
                    val done = runChange ({ auth.logoutEverywhere() }, "")
                    if (done) onAccountDeleted()
                }
            },
        )
    }

}

@Composable
private fun ContactCard(
    accountContacts: AccountContacts?,
    failed: Boolean,
) {
    val context = LocalContext.current
    val email = accountContacts?.email
    val phones = accountContacts?.phones.orEmpty()
    val supportPhone = "+994500000000"
    val websiteUrl = "https://cloud.example"

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShape.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Информация об аккаунте",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(12.dp))
            // Loaded contacts take priority over the failure flag; the loading text shows only
            // while neither is set.
            when {
                accountContacts != null -> {
                    Text("Эл. почта:", style = MaterialTheme.typography.bodySmall)
                    // A null email shows as an empty line. With no phones, only the label appears.
                    Text(
                        email.orEmpty(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("Телефоны:", style = MaterialTheme.typography.bodySmall)
                    // Each entry in phones becomes its own text line under the label.
                    phones.forEach { phone ->
                        Text(
                            phone.phoneNumber,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                failed ->
                    Text(
                        "Не удалось загрузить контакты аккаунта.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                else ->
                    Text(
                        "Загружаем контакты…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
            }

            ContactLinkRow(
                text = supportPhone,
                enabled = true,
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$supportPhone")))
                },
            )

            ContactLinkRow(
                text = "cloud.example",
                enabled = true,
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl)))
                },
            )
        }
    }
}

@Composable
private fun ContactLinkRow(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    SettingsTile(
        title = text,
        onClick = onClick,
        enabled = enabled,
    )
}

@Composable
private fun ActionSection(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShape.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) { Column(content = content) }
}

@Composable
private fun SettingsTile(
    title: String,
    onClick: () -> Unit,
    supporting: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    emphasized: Boolean = false,
) {
    val titleColor =
        if (emphasized) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    val iconColor =
        if (emphasized) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    ListItem(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick),
        leadingContent = leadingIcon?.let { icon ->
            {
                // The icon takes iconColor from LocalContentColor, so callers pass icons without a
                // tint.
                CompositionLocalProvider(LocalContentColor provides iconColor, content = icon)
            }
        },
        headlineContent = {
            Text(
                title,
                color =
                    if (enabled) titleColor
                    else titleColor.copy(alpha = 0.38f),
            )
        },
        supportingContent =
            supporting?.let {
                {
                    Text(
                        it,
                        color =
                            if (emphasized) MaterialTheme.colorScheme.error.copy(alpha = 0.72f)
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        trailingContent = {
            if (!emphasized) {
                Icon(
                    Icons.Outlined.ChevronRight,
                    contentDescription = null,
                    tint = if (enabled) titleColor.copy(alpha = 0.64f) else titleColor.copy(alpha = 0.38f),
                    modifier = Modifier.size(20.dp),
                )
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

private enum class ChangeField(
    val title: String,
    val itemTitle: String,
) {
    PHONE("новый номер телефона", "Новый номер телефона"),
    PASSWORD("новый пароль", "Новый пароль"),
}

/**
 * Asks for a new phone number or a new password (entered twice) together with the current
 * password, then changes it.
 */
@Composable
private fun ChangeDialog(
    phone: Boolean,
    api: Api,
    onClose: () -> Unit,
    onDone: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var value by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    // Recomputed on every recomposition, so the hint and the valid flag always follow the current
    // input.
    val normalizedPhone = Phones.normalize(value)

    val valid =
        password.isNotEmpty() &&
            if (phone) {
                normalizedPhone != null
            } else {
                // A new password needs at least 10 characters and an exact match with the repeat
                // field; for example, "abcdefghij" typed into both fields passes, while a
                // 9-character entry or any difference between the fields does not.
                value.length >= 10 && value == again
            }

    /** Closes only when idle. */
    fun dismiss() {
        // Ignores outside taps and the back gesture while the request is running. The Cancel
        // button is disabled for the same period.
        if (!busyState.value) onClose()
    }

    AlertDialog(
        onDismissRequest = ::dismiss,
        title = {
            Text(
                if (phone) "Новый номер телефона" else "Новый пароль",
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (phone) {
                    OutlinedTextField(
                        value = value,
                        onValueChange = { value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Новый номер телефона") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                    // The format hint stays hidden until something other than whitespace is typed.
                    if (value.isNotBlank()) {
                        Text(
                            text =
                                if (normalizedPhone == null) {
                                    "Введите номер с кодом страны, например +994 50 123 45 67."
                                } else {
                                    "Номер будет таким: $normalizedPhone"
                                },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    OutlinedTextField(
                        value = value,
                        onValueChange = { value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Новый пароль") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = again,
                        onValueChange = { again = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Повторите новый пароль") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    // The mismatch warning waits until the repeat field has input, so it does not
                    // show while only the first field is filled.
                    if (again.isNotEmpty() && again != value) {
                        Text(
                            "Пароли не совпадают.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Текущий пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )

                Text(
                    "На других устройствах этого аккаунта нужно будет войти снова.",
                    style = MaterialTheme.typography.bodySmall,
                )

                errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = valid && !busyState.value,
                onClick = {
                    scope.launch {
                        // Clears any earlier error so a retry starts clean. busyState is reset in
                        // finally on both success and failure.
                        busyState.value = true
                        errorState.value = null
                        try {
                            if (phone) {
                                // The button is enabled only when valid is true, and for a phone
                                // that requires normalizedPhone to be non-null, so this check is
                                // expected to pass.
                                val normalized = requireNotNull(normalizedPhone)
                                // Phone and password changes both go through changePassword and
                                // need the current password as oldPassword.
                                api.changePassword(oldPassword = password, newPhone = normalized)
                                // onDone gets the text shown as the screen's notice.
                                onDone("Номер телефона изменён. Войдите снова.")
                            } else {
                                api.changePassword(oldPassword = password, newPassword = value)
                                onDone("Пароль изменён. Войдите снова.")
                            }
                        } catch (e: Exception) {
                            errorState.value = ApiMessage(
                                e,
                                "Не удалось изменить. Проверьте текущий пароль и попробуйте ещё раз.",
                            )
                        } finally {
                            busyState.value = false
                        }
                    }
                },
            ) { Text("Изменить") }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busyState.value) { Text("Отмена") } },
    )
}
