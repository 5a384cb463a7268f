/*
 * Draws the sign-in screen in three modes (login, registration and password reset) and keeps what
 * the user typed in state that is remembered across recompositions. On first composition a
 * handshake is fetched from the server. The handshake decides whether the Google button, email
 * sign-up, registration and the invite field are shown. Every button hands its request to `go`,
 * which runs it on the IO dispatcher, toggles `busy` and turns failures into the `error` text.
 * Helpers that must write back into the screen receive the `MutableState` holders themselves.
 * `startFor` handles switching accounts and `PasswordField` is the shared masked input.
 */
package az.uda.cloud

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.exceptions.GetCredentialException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Drops the local media cache when a different account signs in, then reschedules background work.
fun startFor(context: Context, who: String) {
    val choices = Choices(context)
    // The cache is cleared only when the stored account differs from `who`, and it is cleared
    // before the new account is recorded. `Schedule.apply` runs on every call, even when the same
    // account signs in again.
    if (choices.account != who) {
        MediaDb.get(context).forget()
        choices.startFor(who)
    }
    Schedule.apply(context)
}

/**
 * The current mode and the handshake decide which parts are drawn. Switching between modes clears
 * the error, note, code, codeSent flag and password.
 */
@Composable
fun SignInScreen(api: Api, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Some values keep both the `State` object and a delegated var. The `State` object is what
    // gets passed to helpers such as `sendRegisterCode` or `resetPasswordAndNotify`, so they can
    // update the screen from the coroutine. `byEmail`, `invite`, `busy`, `handshake` and `checked`
    // are only ever used through their vars.
    val modeState = remember { mutableStateOf(Mode.LOGIN) }; var mode by modeState
    var byEmail by remember { mutableStateOf(true) }
    val accountState = remember { mutableStateOf("") }; var account by accountState
    val passwordState = remember { mutableStateOf("") }; var password by passwordState
    val codeState = remember { mutableStateOf("") }; var code by codeState
    val codeSentState = remember { mutableStateOf(false) }; var codeSent by codeSentState
    var invite by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val noteState = remember { mutableStateOf<String?>(null) }; var note by noteState
    var busy by remember { mutableStateOf(false) }
    var handshake by remember { mutableStateOf<Handshake?>(null) }
    var checked by remember { mutableStateOf(false) }

    // The `Unit` key runs this only once while the screen stays composed. `checked` becomes true
    // even if the fetch gives null. A null handshake also forces phone registration, because `null
    // != true`.
    LaunchedEffect(Unit) {
        handshake = withContext(Dispatchers.IO) { fetchHandshake(api) }
        checked = true
        if (handshake?.emailSignup != true) byEmail = false
    }

    // `Build.MODEL` is sent as the device name, with "android" as the fallback.
    val device = Build.MODEL ?: "android"
    // Stays null until the handshake arrives, and stays null if the server gives no client id.
    // Either way the Google button is hidden.
    val clientId = handshake?.googleClientId

    // Runs the work off the main thread and turns a failure into a message for the user.
    fun go(work: suspend () -> Unit) {
        // `busy` is set before launching, so all action buttons disable at once and a second tap
        // cannot start overlapping work. Old error and note texts are cleared for each new
        // attempt.
        busy = true
        error = null
        note = null
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { work() } }
                .onFailure { e ->
                    error = when {
                        // A cancelled Google sign-in sets `error` to null, so no message appears.
                        e is GoogleSignIn.Cancelled -> null
                        e is GetCredentialException ->
                            "Вход через Google не получился на этом телефоне. Войдите по почте или номеру."
                        // `mode` is read when the failure arrives, not when the button was
                        // pressed. A 429 whose code is "too_soon" skips this branch and falls
                        // through to `message(e)`.
                        mode == Mode.REGISTER && e is ApiException && e.status == 429 && e.code != "too_soon" ->
                            "Слишком много регистраций с этого адреса, попробуйте через час."
                        else -> message(e)
                    }
                }
            // Reached after both success and failure, because `runCatching` absorbs the exception.
            busy = false
        }
    }

    // The Google button is offered in login and registration but never in reset mode.
    if (clientId != null && mode != Mode.RESET) {
        OutlinedButton(
            onClick = { go { signInWithGoogle(api, device, context, clientId, invite, onDone) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text("Войти через Google") }
        Text(
            "Аккаунт создастся сам, если его ещё нет.",
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider()
    }

    // The chips switch modes but keep `account`, so a typed address survives the switch.
    if (mode != Mode.RESET) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = mode == Mode.LOGIN,
                onClick = { mode = Mode.LOGIN; error = null; note = null; code = ""; codeSent = false; password = "" },
                label = { Text("Есть аккаунт") },
            )
            FilterChip(
                selected = mode == Mode.REGISTER,
                onClick = { mode = Mode.REGISTER; error = null; note = null; code = ""; codeSent = false; password = "" },
                label = { Text("Новый аккаунт") },
            )
        }
    }

    when (mode) {
        Mode.LOGIN -> {
            val email = account.contains("@")
            val phone = Phones.normalize(account)
            val who = if (email) account.trim().lowercase() else phone
            OutlinedTextField(
                value = account,
                onValueChange = { account = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Почта или номер телефона") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            // The hint under the field appears only for non-email input. It shows the normalized
            // number, or asks for a country code when normalization fails.
            if (account.isNotBlank() && !email) {
                Text(
                    phone?.let { "Номер будет таким: $it" }
                        ?: "Введите номер с кодом страны, например +994 50 123 45 67.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            PasswordField(password, "Пароль") { password = it }
            note?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = { go { loginAndNotify(api, who, device, context, password, onDone) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && who != null && password.isNotEmpty(),
            ) { Text(if (busy) "Подождите…" else "Войти") }
            // The reset link is shown only when the server allows email sign-up. Phone input is
            // cleared on the way, while a typed email is kept so it prefills the reset field.
            if (handshake?.emailSignup == true) {
                TextButton(onClick = {
                    mode = Mode.RESET
                    error = null
                    note = null
                    code = ""
                    codeSent = false
                    password = ""
                    if (!email) account = ""
                }) { Text("Забыл пароль") }
            }
        }

        Mode.REGISTER -> {
            // `h` is a local copy so the checks below smart-cast it to non-null.
            val h = handshake
            if (h == null || !h.open) {
                Text(
                    when {
                        !checked -> "Проверяю, открыта ли регистрация…"
                        // When checked is true but handshake is still null, the handshake fetch came
                        // back empty.
                        handshake == null -> "Нет связи с сервером, не удалось проверить регистрацию."
                        else -> "Регистрация пока закрыта."
                    },
                )
                // Returning here ends the whole composable early, so nothing else of the
                // registration form is drawn until registration is open.
                return
            }
            // These chips also clear `account`, because an email and a phone number cannot share
            // one field. Without email sign-up the chips stay hidden and `byEmail` was already
            // forced false by the handshake effect.
            if (h.emailSignup) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = byEmail,
                        onClick = { byEmail = true; mode = Mode.REGISTER; error = null; note = null; code = ""; codeSent = false; password = ""; account = "" },
                        label = { Text("По почте") },
                    )
                    FilterChip(
                        selected = !byEmail,
                        onClick = { byEmail = false; mode = Mode.REGISTER; error = null; note = null; code = ""; codeSent = false; password = ""; account = "" },
                        label = { Text("По номеру телефона") },
                    )
                }
            }
            // Only one of `email` and `phone` can be non-null, chosen by `byEmail`. An input that
            // fails `EmailShape.clean` or `Phones.normalize` leaves both null.
            val email = if (byEmail) EmailShape.clean(account) else null
            val phone = if (byEmail) null else Phones.normalize(account)
            OutlinedTextField(
                value = account,
                onValueChange = {
                    account = it
                    if (codeSent) {
                        // Changing the address after a code was sent discards that code and
                        // returns to the send step, so a code is never used with a different
                        // address.
                        codeSent = false
                        code = ""
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (byEmail) "Почта" else "Номер телефона") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (byEmail) KeyboardType.Email else KeyboardType.Phone,
                ),
                singleLine = true,
            )
            if (!byEmail && account.isNotBlank()) {
                Text(
                    phone?.let { "Номер будет таким: $it" }
                        ?: "Введите номер с кодом страны, например +994 50 123 45 67.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Email registration is two steps: first request a code, then fill the rest. The early
            // return hides the remaining fields until `codeSentState` is set to true.
            if (byEmail && !codeSent) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = { go { sendRegisterCode(api, email, codeSentState) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && email != null,
                ) { Text(if (busy) "Подождите…" else "Получить код на почту") }
                return
            }

            if (byEmail) {
                Text(
                    "Мы отправили код на $email. Если письма нет, проверьте папку «Спам».",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    label = { Text("Код из письма") },
                    singleLine = true,
                )
            }

            PasswordField(password, "Пароль") { password = it }
            Text("Пароль от 10 символов.", style = MaterialTheme.typography.bodySmall)
            // The invite field is shown only when the handshake requires one. Without one,
            // `invite` stays as it was, empty unless filled in before.
            if (h.inviteRequired) {
                OutlinedTextField(
                    value = invite,
                    onValueChange = { invite = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код приглашения") },
                    singleLine = true,
                )
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Text("Регистрируясь, вы принимаете условия использования.", style = MaterialTheme.typography.bodySmall)
            TermsLink()
            // For example, email registration with a 6-digit code, a 10-character password and no
            // invite required enables the button. Phone registration instead needs a number that
            // `Phones.normalize` accepts.
            Button(
                onClick = {
                    go {
                        registerAccount(
                            api, email, device, phone, context, byEmail, code, password, invite, onDone,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
                    && password.length >= 10
                    && (!h.inviteRequired || invite.isNotBlank())
                    && (if (byEmail) code.length == 6 else phone != null),
            ) { Text(if (busy) "Подождите…" else "Зарегистрироваться") }
            // Resending reports through `noteState`, so its confirmation appears in the note line
            // below rather than as an error.
            if (byEmail) {
                TextButton(
                    onClick = { go { resendRegisterCode(api, email, noteState) } },
                    enabled = !busy,
                ) { Text("Отправить код ещё раз") }
            }
            note?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }

        Mode.RESET -> {
            Text("Новый пароль", style = MaterialTheme.typography.titleMedium)
            Text(
                "Пришлём код на почту аккаунта. Если вы входили по номеру телефона без почты, напишите нам: help@mail.example.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Reset works by email only, whatever was used to log in.
            val email = EmailShape.clean(account)
            OutlinedTextField(
                value = account,
                onValueChange = {
                    account = it
                    if (codeSent) {
                        codeSent = false
                        code = ""
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Почта") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            // The same two-step flow as email registration. The code and new password fields
            // appear only after `sendResetCode` sets `codeSentState`.
            if (!codeSent) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = { go { sendResetCode(api, email, codeSentState) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && email != null,
                ) { Text(if (busy) "Подождите…" else "Получить код на почту") }
            } else {
                Text(
                    "Если с этой почтой есть аккаунт, код уже в письме. Если письма нет, проверьте папку «Спам».",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    label = { Text("Код из письма") },
                    singleLine = true,
                )
                PasswordField(password, "Новый пароль, от 10 символов") { password = it }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = {
                        go {
                            // This call receives the state holders themselves, so it can change
                            // the mode, clear fields and set texts on the screen directly.
                            resetPasswordAndNotify(
                                api, email, codeState, passwordState, modeState, errorState, noteState, codeSentState, accountState,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && code.length == 6 && password.length >= 10,
                ) { Text(if (busy) "Подождите…" else "Сохранить новый пароль") }
            }
            // Going back to login keeps `account`, so the email typed here stays in the login
            // field.
            TextButton(onClick = {
                mode = Mode.LOGIN
                error = null
                note = null
                code = ""
                codeSent = false
                password = ""
            }) { Text("Я вспомнил пароль") }
        }
    }
}

/**
 * The field holds no state of its own; the caller keeps the value and updates it in `onChange`.
 * The text is masked, and a password keyboard is requested.
 */
@Composable
internal fun PasswordField(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
