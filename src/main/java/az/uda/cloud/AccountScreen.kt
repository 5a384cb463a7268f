/*
 * Builds the profile, plans and account pages as Compose UI. Network calls run on Dispatchers.IO,
 * and their results are written back into remembered state. ProfileContent keeps the loaded
 * profile, space and photo along with editable name fields. It refetches all of them through
 * loadProfile whenever its round counter is bumped, and it replaces itself with the plans or links
 * page by returning early. A purchase goes from PlansScreen through startPurchase, which stores
 * the order id in PendingPayment and opens the payment page; PaymentCheck reads that id after each
 * resume and polls until the order is granted, fails or the attempts run out. AccountScreen loads
 * the account contacts once and sends its change and logout actions through runChange, which
 * shares the working and actionError states with its dialogs, so the dialogs refuse to close while
 * a call runs.
 */
package az.uda.cloud

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Counts sampled pixels (every second column and row) whose summed RGB is below the cutoff.
private fun darkPixels(bitmap: Bitmap, cutoff: Int): Int {
    // Sampling starts at (0,0) and steps by two on both axes. A 5×4 bitmap is read at x 0, 2, 4
    // and y 0, 2, which is six samples, so the last column of an odd width is still included.
    var count = 0
    var x = 0
    while (x < bitmap.width) {
        var y = 0
        while (y < bitmap.height) {
            val pixel = bitmap.getPixel(x, y)
            // Brightness is the plain sum of the three colour channels, from 0 to 765, and alpha
            // is ignored. A cutoff of 0 never counts a sample, and any cutoff above 765 counts
            // every sample.
            val brightness = android.graphics.Color.red(pixel) + android.graphics.Color.green(pixel) + android.graphics.Color.blue(pixel)
            if (brightness < cutoff) count++
            y += 2
        }
        x += 2
    }
    return count
}

// The profile header: the photo with an edit-on-tap surface over the name.
@Composable
private fun AvatarHeader(
    profile: Profile?,
    avatar: ImageBitmap?,
    requests: Map<String, MoneyRequest>,
    onProfile: () -> Unit,
    onOpenRequest: (String) -> Unit,
) {
    // A missing profile or a missing name part becomes an empty string, so the header still
    // renders while the profile is null.
    val first = profile?.firstName.orEmpty()
    val last = profile?.lastName.orEmpty()
    // The avatar ring is drawn in the theme's surface colour.
    val ring = MaterialTheme.colorScheme.surface
    // The whole header is one clickable surface that calls onProfile; its own colour is
    // transparent, so the header sits directly on whatever lies behind it.
    Surface(
        tonalElevation = 1.dp,
        shadowElevation = 6.dp,
        onClick = onProfile,
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier.size(72.dp)
                        .avatarRing(ring)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.secondaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // When there is no decoded photo, the circle shows initials instead, so a profile
                // named Anna Lee shows "AL".
                if (avatar != null) {
                    Image(
                        bitmap = avatar,
                        // Cropped to fill the circle.
                        contentDescription = "Моя аватарка",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Text(
                        text = initials(first, last),
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
            }
            Column(
                modifier = Modifier.padding(start = 16.dp).weight(1f),
            ) {
                // Trimming removes the joining space when one part is missing: first "Anna" with
                // an empty last name gives "Anna", and two empty parts give the fallback label.
                Text(
                    text = "$first $last".trim().ifEmpty { "Профиль" },
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = "Данные и подключенные аккаунты",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Pending money requests, each opens on tap.
                for (request in requests.values) {
                    // One line is shown per entry in the map's values, in the map's iteration
                    // order, and each line passes its own request id to onOpenRequest.
                    Text(
                        text = "Запрос на оплату из «${request.source}»",
                        color = MaterialTheme.colorScheme.error,
                        modifier =
                            Modifier.clickable { onOpenRequest(request.id) }
                                .padding(top = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Takes the first character of each name and upper-cases the pair. "anna" and "lee" give "AL",
 * "anna" and "" give "A", and two empty names give "?".
 */
private fun initials(
    first: String,
    last: String,
): String = (first.take(1) + last.take(1)).uppercase().ifEmpty { "?" }

/**
 * Shows the storage plan, the usage and an entry point to the plans page. The title is chosen in
 * order: a named plan with a readable end time wins, then a space with no limit reads as
 * unlimited, and anything else, including a null space, reads as the free plan.
 */
@Composable
private fun PlanCard(
    space: Space?,
    onPlans: () -> Unit,
) {
    Card(
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Gallery.time can yield null. When it does, even a named plan falls through to the
            // later title branches.
            val until = Gallery.time(space?.planUntil)
            val title =
                if (space?.plan != null && until != null) {
                    "Тариф «${space.plan}» до ${Gallery.date(until, ZoneId.systemDefault())}"
                } else if (space != null && space.limit == null) {
                    "Без лимита"
                } else {
                    "Бесплатный тариф"
                }
            Text(title, style = MaterialTheme.typography.titleMedium)
            // The progress bar and the used-of-total text need a limit. An unlimited space shows
            // only the used amount, and a null space shows neither.
            if (space?.limit != null) {
                LinearProgressIndicator(
                    progress = { fraction(space.used, space.limit) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("Занято ${Money.size(space.used)} из ${Money.size(space.limit)}")
            } else if (space != null) {
                Text("Занято ${Money.size(space.used)}")
            }
            // The button to other plans appears only for a limited space, so unlimited spaces and
            // a space that has not loaded yet offer no way into the purchase flow from this card.
            if (space?.limit != null) {
                Button(onClick = onPlans, modifier = Modifier.fillMaxWidth()) {
                    Text("Другие тарифы и промокоды", textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * Every chip gets weight 1, so the chips in one row split its width equally. softWrap false keeps
 * each label on a single line even when it does not fit.
 */
@Composable
internal fun RowScope.SortChip(
    selected: Boolean,
    text: String,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, textAlign = TextAlign.Center, softWrap = false) },
        modifier = Modifier.weight(1f),
    )
}

// The profile page scrolls as one column; its parts stand one under another.
@Composable
fun ProfileScreen(api: Api, onSettings: () -> Unit, onSignOut: () -> Unit) {
    // The scroll state is remembered here. ProfileContent emits its items straight into this
    // column, including the subpages it switches to by returning early, so those pages scroll the
    // same way.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { ProfileContent(api, onSettings, onSignOut) }
}

// Loads space, profile, names and photo for the profile page; a failure becomes the error text.
private fun loadProfile(
    api: Api,
    onSpace: (Space) -> Unit,
    onProfile: (Profile) -> Unit,
    onFirst: (String) -> Unit,
    onLast: (String) -> Unit,
    onAvatar: (ImageBitmap?) -> Unit,
    onError: (String) -> Unit,
) {
    // The calls run strictly one after another. If space() throws, the profile, names and photo
    // are never fetched and only onError runs; values already handed to callbacks stay set.
    try {
        onSpace(api.space())
        val p = api.profile()
        onProfile(p)
        onFirst(p.firstName.orEmpty())
        onLast(p.lastName.orEmpty())
        // The photo is fetched only when the profile reports one. decodeByteArray returns null for
        // bytes it cannot decode, so both "no photo" and "unreadable photo" reach onAvatar as
        // null.
        val bytes = if (p.hasAvatar) api.avatar() else null
        onAvatar(bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap())
    } catch (e: Exception) {
        // Every exception is caught here, not only API ones, and is turned into text by message.
        onError(message(e))
    }
}

@Composable
private fun ProfileContent(api: Api, onSettings: () -> Unit, onSignOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // plans and links each replace the page with a subpage. profile, space and avatar hold the
    // server's copy, while first and last are the editable field values: they start from the
    // server and then diverge as the user types.
    var plans by remember { mutableStateOf(false) }
    var links by remember { mutableStateOf(false) }
    var profile by remember { mutableStateOf<Profile?>(null) }
    var avatar by remember { mutableStateOf<ImageBitmap?>(null) }
    var space by remember { mutableStateOf<Space?>(null) }
    var first by remember { mutableStateOf("") }
    var last by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // done and error are the two status lines under the avatar. busy disables the photo buttons
    // and the name save while an upload or a save runs.
    var done by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Names the open change dialog, "phone" or "password", or is null when no dialog is open.
    var changing by remember { mutableStateOf<String?>(null) }
    // A reload counter: every increment restarts the LaunchedEffect below and refetches the space,
    // profile and photo.
    var round by remember { mutableStateOf(0) }

    LaunchedEffect(round) {
        // Загружаем профиль, место и фото в фоне; round перезапускает загрузку
        withContext(Dispatchers.IO) {
            // The callbacks write straight into this screen's state. A reload therefore also
            // overwrites first and last with the server values, discarding unsaved edits in the
            // name fields.
            loadProfile(api, { space = it }, { p -> profile = p }, { first = it }, { last = it }, { avatar = it }, { error = it })
        }
    }

    // The picker returns null when the user backs out without choosing, and that leaves every
    // state untouched.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy = true; error = null; done = null; scope.launch {
            try {
                // Pictures.avatarJpeg prepares the picked image for upload. When it gives null,
                // putAvatar is never called and url stays null, which leads to the
                // unreadable-photo message.
                val url = withContext(Dispatchers.IO) { Pictures.avatarJpeg(context, uri)?.let { api.putAvatar(it) } }
                if (url == null) { error = "Не удалось прочитать это фото."; return@launch }
                // После загрузки скачиваем сохранённое фото и показываем его
                val kept = withContext(Dispatchers.IO) { api.avatar() }
                // The circle shows the copy the server now holds, downloaded again, rather than
                // the file that was picked. A download that cannot be decoded still counts as a
                // finished upload, with a different message.
                val saved = kept?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                if (saved != null) {
                    avatar = saved.asImageBitmap()
                    done = "Фото сохранено"
                } else {
                    done = "Фото загружено, но показать не удалось. Откройте профиль ещё раз — оно появится."
                }
            } catch (e: ApiException) { error = e.message() }
            finally { busy = false }
        }
    }

    // While a subpage is open this composable returns early, so nothing below it is composed. The
    // back button and system back both close the subpage.
    if (plans) {
        // Leaving the plans page bumps round, so a plan bought there shows up in the reloaded
        // space and plan card.
        BackHandler { plans = false; round++ }
        TextButton(onClick = { plans = false; round++ }) { Text("Назад") }
        PlansScreen(api, space); return
    }

    if (links) {
        // Closing the links page does not bump round, so nothing is reloaded.
        BackHandler { links = false }
        TextButton(onClick = { links = false }) { Text("Назад") }
        LinksScreen(api); return
    }

    Text("Профиль", style = MaterialTheme.typography.headlineSmall)
    // A granted payment also bumps round, refreshing the plan card without leaving the page.
    PaymentCheck(api) { round++ }

    // Круг аватара: фото или инициалы; нажатие — выбор фото
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Tapping the circle opens the image-only picker. It is disabled while busy, so a second
        // upload cannot start over the first.
        Box(Modifier.size(80.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer)
            .clickable(enabled = !busy) {
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            contentAlignment = Alignment.Center) {
            val bmp = avatar
            if (bmp != null) Image(bmp, "Фото профиля", Modifier.size(80.dp),
                contentScale = ContentScale.Crop)
            else Text(initials(first, last), style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        Column {
            // Blank parts are dropped before joining, so a first name alone has no trailing space
            // and two blank parts show the no-name label.
            val nm = listOf(first, last).filter { it.isNotBlank() }.joinToString(" ")
            Text(nm.ifEmpty { "Без имени" }, style = MaterialTheme.typography.titleMedium)
            // The phone is preferred, and the email shows only when there is no phone. The line is
            // empty when neither exists or the profile has not loaded.
            Text(profile?.phone ?: profile?.email ?: "", style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                TextButton(onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !busy) { Text(if (avatar == null) "Выбрать фото" else "Сменить фото") }
                // Кнопка удаления — только когда фото есть
                if (avatar != null) TextButton(onClick = {
                    error = null; scope.launch {
                        try {
                            // avatar is cleared only after deleteAvatar returns. On ApiException
                            // the photo stays and the message appears in the error line.
                            withContext(Dispatchers.IO) { api.deleteAvatar() }
                            // Без фото показываются инициалы — сразу сбрасываем картинку.
                            avatar = null
                        } catch (e: ApiException) { error = e.message() }
                    }
                }, enabled = !busy) { Text("Удалить фото") }
            }
        }
    }
    // The upload and the name save clear both lines before starting, so only the latest outcome
    // shows; photo deletion clears only the error.
    done?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    // Карточка тарифа; нажатие открывает выбор тарифа
    PlanCard(space) { plans = true }

    // Имя — поля сразу, сохранение ЯВНОЙ кнопкой
    Text("Имя и фамилия", style = MaterialTheme.typography.titleSmall)
    // Input is cut to 60 characters as it arrives, so pasting longer text keeps only the first 60.
    OutlinedTextField(first, { first = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
    OutlinedTextField(last, { last = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Фамилия") }, singleLine = true)
    val p = profile
    // The save button appears only after the profile has loaded, and only when a trimmed field
    // differs from the stored name, with a null stored name counting as empty. Adding trailing
    // spaces alone therefore never shows it.
    if (p != null && (first.trim() != (p.firstName ?: "") || last.trim() != (p.lastName ?: ""))) {
        Button(onClick = {
            busy = true; error = null; done = null; scope.launch {
                try {
                    // A name left empty after trimming is sent as "", so clearing the field
                    // clears the name (the profile reads "" back as null).
                    val f = first.trim().ifEmpty { null }; val l = last.trim().ifEmpty { null }
                    withContext(Dispatchers.IO) { api.saveProfile(f.orEmpty(), l.orEmpty()) }
                    // The local profile copy is updated instead of reloading, so the button hides
                    // again as soon as the fields match the saved values.
                    profile = p.copy(firstName = f, lastName = l); done = "Имя сохранено"
                } catch (e: ApiException) { error = e.message() } finally { busy = false }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Сохранить") }
    }

    Text("Вход", style = MaterialTheme.typography.titleSmall)
    // An account without a password gets an explanatory note instead of the phone and password
    // buttons. While the profile is still null, the buttons are shown.
    if (p != null && !p.hasPassword) {
        // Вошёл через Google — пароля нет, «сменить пароль» не предлагаем
        Text("Вы входите через Google. Пароль можно задать на сайте cloud.example/cloud, в профиле.",
            style = MaterialTheme.typography.bodySmall)
    } else {
        OutlinedButton({ changing = "phone" }, Modifier.fillMaxWidth()) {
            Text(if (p?.phone == null) "Добавить номер телефона" else "Сменить номер телефона")
        }
        OutlinedButton({ changing = "password" }, Modifier.fillMaxWidth()) { Text("Сменить пароль") }
    }
    OutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) { Text("Настройки") }
    OutlinedButton({ links = true }, Modifier.fillMaxWidth()) { Text("Ссылки") }
    // onSignOut runs only after signOut has returned from the IO call.
    OutlinedButton(onClick = { scope.launch { withContext(Dispatchers.IO) { api.signOut() }; onSignOut() } }, modifier = Modifier.fillMaxWidth()) { Text("Выйти") }

    // Only a phone change bumps round, so the new number is fetched again. Both branches put the
    // dialog's message into done and close the dialog.
    when (changing) {
        "phone" -> ChangeDialog(true, api, { changing = null }) { m -> done = m; changing = null; round++ }
        "password" -> ChangeDialog(false, api, { changing = null }) { m -> done = m; changing = null }
    }
}

/**
 * Account settings page: the contacts load once, and grouped action tiles open dialogs. Every
 * dialog reads and writes the shared working and actionError states, so its error appears inside
 * it and it refuses to close while a call is running.
 */
@androidx.compose.ui.text.ExperimentalTextApi
@Composable
fun AccountScreen(
    api: Api,
    onOpenPrivacy: () -> Unit,
    onSignedOut: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    // contacts stays null until loaded. loadFailed tells a failed load apart from one still
    // running, which ContactCard needs in order to choose its text.
    var contacts by remember { mutableStateOf<AccountContacts?>(null) }
    val loadFailed = remember { mutableStateOf(false) }

    var dialog by remember { mutableStateOf<ChangeField?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmLogoutAll by remember { mutableStateOf(false) }
    // working and actionError are kept as MutableState holders, not only as delegated variables,
    // so DeleteAccountTask can receive and update the same holders the dialogs read.
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    val actionError = remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // The effect is keyed on Unit, so contacts load once per entry into composition, and there is
    // no retry after a failure.
    LaunchedEffect(Unit) {
        try {
            contacts = withContext(Dispatchers.IO) { api.accountContacts() }
        } catch (_: Exception) {
            loadFailed.value = true
        }
    }

    /** Runs a change and reports its outcome. Returns true when it succeeded. */
    suspend fun runChange(action: suspend () -> String): Boolean {
        // On success, the action's returned text becomes notice. Any exception becomes actionError
        // through apiMessage with a generic fallback, and finally clears working in every case.
        working = true
        actionError.value = null
        return try {
            notice = action()
            true
        } catch (e: Exception) {
            actionError.value = apiMessage(e, "Не удалось выполнить действие. Попробуйте ещё раз.")
            false
        } finally {
            working = false
        }
    }

    // Overload for actions that return nothing: it runs the action, then reports the fixed
    // message. For logout that message is an empty string.
    suspend fun runChange(action: suspend () -> Unit, message: String): Boolean =
        runChange { action(); message }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ContactCard(accountContacts = contacts, failed = loadFailed.value)
        // notice is kept across actions until the next successful change replaces it.
        notice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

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

    // The change dialog performs its own request. Its onDone then passes the message through
    // runChange, which only stores it in notice and toggles working around that step.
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

    // Dismissing is ignored while working, so the dialog cannot be closed in the middle of a
    // deletion. Closing it clears the previous error so it does not reappear next time.
    if (confirmDelete) {
        DeleteAccountDialog(
            working = working,
            error = actionError.value,
            onDismiss = {
                if (!working) {
                    confirmDelete = false
                    actionError.value = null
                }
            },
            onConfirm = { password ->
                working = true
                scope.launch {
                    // Deletion succeeds only if api.deleteAccount returns without throwing;
                    // onSignedOut runs only then. On failure the dialog stays open and shows
                    // actionError, because the error is set while confirmDelete is still true.
                    DeleteAccountTask(api, mutableStateOf(password), onSignedOut, actionError, workingState)()
                }
            },
        )
    }

    // The logout dialog shares working and actionError with the others. An error is cleared on
    // dismiss, so it does not carry over to the next dialog that opens.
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
                    // onSignedOut runs only after a successful logout.
                    val done = runChange ({ withContext(Dispatchers.IO) { api.signOut() } }, "")
                    // The boolean from runChange decides whether to leave the account: false
                    // leaves the dialog open showing actionError.
                    if (done) onSignedOut()
                }
            },
        )
    }

    // The dismiss rules match the single-device dialog: ignored while working, and the error is
    // cleared on close.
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
                    // Same flow as the single-device logout, but it calls signOutEverywhere.
                    val done = runChange ({ withContext(Dispatchers.IO) { api.signOutEverywhere() } }, "")
                    if (done) onSignedOut()
                }
            },
        )
    }

}

/**
 * Shows the loaded contacts, a failure line or a loading line, chosen in that order. The support
 * phone row and the website row are always appended below.
 */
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
            // The branches are checked in order, so loaded contacts win and the failure text shows
            // only while contacts is null.
            when {
                accountContacts != null -> {
                    Text("Эл. почта:", style = MaterialTheme.typography.bodySmall)
                    // A null email prints an empty line, and an empty phone list leaves only the
                    // heading.
                    Text(
                        email.orEmpty(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("Телефоны:", style = MaterialTheme.typography.bodySmall)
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

            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            ContactLinkRow(
                text = supportPhone,
                enabled = true,
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$supportPhone")))
                },
            )

            // The row shows the bare host name, while the intent opens the full address stored in
            // websiteUrl.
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

/**
 * Thin wrapper so the contact rows share the look of the settings tiles; enabled is passed through
 * as given.
 */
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

/**
 * Groups tiles on one rounded surface, with the column stacking each tile as its own row.
 */
@Composable
private fun ActionSection(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShape.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) { Column(content = content) }
}

/**
 * One row of the settings lists. emphasized switches the title and icon to the error colour and
 * hides the chevron. A disabled row dims its title to alpha 0.38 and ignores taps.
 */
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
                // Providing LocalContentColor makes an Icon in this slot take iconColor unless the
                // icon sets its own tint.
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
                    // On emphasized rows the supporting text uses the error colour at alpha 0.72;
                    // otherwise it uses onSurfaceVariant.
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
                // The chevron is drawn at 0.64 alpha of the title colour when enabled and 0.38
                // when disabled.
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

/**
 * Each entry carries a lower-case and a capitalised label for the same field. AccountScreen
 * chooses the dialog mode by comparing against PHONE.
 */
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
    // All fields live in the dialog itself, so they start empty each time it enters composition
    // and its errors stay local to it.
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var value by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    // Phones.normalize gives null for input it does not accept. It is recomputed on every
    // recomposition and drives both the hint and the confirm button.
    val normalizedPhone = Phones.normalize(value)

    // Confirming needs a current password. For a phone it also needs a number that normalize
    // accepts; for a password, at least 10 characters typed the same way twice. A 9-character
    // password, or a mismatch, keeps the button disabled.
    val valid =
        password.isNotEmpty() &&
            if (phone) {
                normalizedPhone != null
            } else {
                value.length >= 10 && value == again
            }

    /** Closes only when idle. */
    fun dismiss() {
        // Tapping outside the dialog and pressing back both go through here. The Cancel button
        // calls onClose directly, but it is disabled while busy.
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
                    // The hint appears only once something is typed. It shows the expected format
                    // while normalize rejects the input, and the resulting number once it accepts
                    // it.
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
                    // The mismatch note waits until the repeat field has text, so it does not show
                    // while the user is still filling in the first field.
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
                        // busy is raised before the request so both buttons and outside dismissal
                        // are locked until finally lowers it.
                        busyState.value = true
                        errorState.value = null
                        try {
                            if (phone) {
                                // valid made the button require a normalised number, so
                                // requireNotNull only unwraps it here.
                                val normalized = requireNotNull(normalizedPhone)
                                // Phone and password changes both need the current password.
                                withContext(Dispatchers.IO) { api.changePhone(password = password, phone = normalized) }
                                // On success onDone receives the message, and the caller closes
                                // the dialog.
                                onDone("Номер телефона изменён. Войдите снова.")
                            } else {
                                withContext(Dispatchers.IO) { api.changePassword(password = password, newPassword = value) }
                                onDone("Пароль изменён. Войдите снова.")
                            }
                        } catch (e: Exception) {
                            // Any exception, not only API ones, becomes an inline error, and the
                            // dialog stays open with its fields intact for another try.
                            errorState.value = apiMessage(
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

// --- Тарифы ---------------------------------------------------------------

@Composable
private fun PlansScreen(api: Api, space: Space?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<Plan>?>(null) }
    // Null until known, then whether card payment is available. Buying needs it to be true.
    var card by remember { mutableStateOf<Boolean?>(null) }
    // The term in months, one of 1, 3, 6 or 12 as offered by the chips; it starts at 1.
    var months by remember { mutableStateOf(1) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Loads once. loadPlans sets card before fetching plans, so a failure while fetching plans can
    // leave card set and list still null.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadPlans(api, { card = it }, { list = it }, { error = it }) }
    }

    Text("Тарифы", style = MaterialTheme.typography.headlineSmall)
    // The plans page runs its own payment check with a no-op callback. ProfileContent reloads the
    // space when this page is closed.
    PaymentCheck(api, onGranted = {})
    // Shown only for a limited space, stating its current size and usage.
    space?.limit?.let { Text("Сейчас у вас ${Money.size(it)}, занято ${Money.size(space.used)}.") }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (card == false) {
        Text(
            "Оплата картой пока не подключена. Тариф может выдать владелец сервиса.",
            color = MaterialTheme.colorScheme.error,
        )
    }
    val plans = list
    // There are three list states: a progress bar while loading without an error, a note for an
    // empty list, and the term chips with the cards otherwise. After a failed load, neither the
    // bar nor the cards appear.
    if (plans == null && error == null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    if (plans != null && plans.isEmpty()) Text("Тарифов пока нет.")

    if (plans != null && plans.isNotEmpty()) {
        Text("Срок", style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The selected chip is the one whose value equals months, so exactly one of the four
            // is marked.
            listOf(1, 3, 6, 12).forEach { value ->
                FilterChip(
                    selected = months == value,
                    onClick = { months = value },
                    label = { Text("$value мес.") },
                )
            }
        }
    }

    plans?.forEach { plan ->
        Card {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "${plan.name}: ${Money.size(plan.limitBytes)}",
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(Money.azn(plan.priceAzn) + " в месяц", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                    // A former price is struck through next to the current monthly price, and only
                    // when it is present.
                    plan.oldPriceAzn?.let {
                        Text(
                            Money.azn(it),
                            textDecoration = TextDecoration.LineThrough,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // The discount line shows only for a positive percentage. Its end-date suffix is
                // dropped when discountUntil is missing or cannot be read.
                if (plan.discountPercent > 0) {
                    val until = Gallery.time(plan.discountUntil)?.let {
                        " до " + Gallery.date(it, ZoneId.systemDefault())
                    }.orEmpty()
                    Text("Скидка ${plan.discountPercent} %$until", style = MaterialTheme.typography.bodySmall)
                }
                plan.features.forEach { feature ->
                    Text("• $feature", style = MaterialTheme.typography.bodyMedium)
                }
                // busy is set before launching, so a second tap cannot start another order, and
                // startPurchase clears it when it is done.
                Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            startPurchase(api, plan, months, context, { error = it }) { busy = it }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && card == true && space?.limit != null,
                ) {
                    // The label follows the selected term, so switching chips changes every card's
                    // price.
                    PurchaseLabel(plan, months)
                }
            }
        }
    }
    if (plans != null && plans.isNotEmpty()) {
        Text(
            "Оплата на странице банка Pasha Bank. Тариф включится, когда банк подтвердит оплату. " +
                "Если место кончится после окончания тарифа, файлы не удалятся.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Loads whether a card can be charged and the plans; a failure becomes the error text.
private fun loadPlans(api: Api, onCard: (Boolean) -> Unit, onPlans: (List<Plan>) -> Unit, onError: (String) -> Unit) {
    // If cardPayment throws, plans are never requested and only the error is reported.
    try {
        onCard(api.cardPayment())
        onPlans(api.plans())
    } catch (e: Exception) {
        onError(message(e))
    }
}

// The buy button's text: the price of the whole chosen term.
@Composable
private fun PurchaseLabel(plan: Plan, months: Int) {
    // The total is the monthly price times the term: a monthly price of 5 over 6 months is
    // labelled with Money.azn(30).
    Text("Купить на $months мес. за ${Money.azn(plan.priceAzn * months)}")
}

// Creates an order, remembers it for PaymentCheck and opens the payment page
private suspend fun startPurchase(api: Api, plan: Plan, months: Int, context: Context, onError: (String) -> Unit, onBusy: (Boolean) -> Unit) {
    // busy is raised again here and lowered at the end whether or not the order succeeded. The
    // page stays in place while the payment page opens.
    onBusy(true)
    // runCatching turns a failed request into a Result, so the code after it always runs and busy
    // is never left raised.
    val order = withContext(Dispatchers.IO) { runCatching { api.buy(plan.id, months) } }
    order.onFailure {
        onError(message(it))
    }.onSuccess { (orderId, url) ->
        PendingPayment(context).orderId = orderId
        // The order id is stored before the page opens, so when the user comes back, the resume in
        // PaymentCheck finds it and starts polling.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
    onBusy(false)
}

/**
 * Checks an order left by startPurchase each time the screen resumes. It shows the progress as one
 * line of text and calls onGranted once the plan has been granted.
 */
@Composable
private fun PaymentCheck(api: Api, onGranted: () -> Unit) {
    val context = LocalContext.current
    // Remembered once per composition. orderId is read at the start of each check and cleared when
    // the order ends in either a grant or a failure.
    val pending = remember { PendingPayment(context) }
    var resumed by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<String?>(null) }

    // Each resume increments resumed, including the first one after entering composition, and that
    // restarts the polling effect below; the pause side does nothing.
    LifecycleResumeEffect(Unit) {
        resumed++
        onPauseOrDispose { }
    }

    // Polls the order status after every resume: up to 40 attempts, 3 s apart
    LaunchedEffect(resumed) {
        // With no pending order nothing happens, and state keeps whatever text it had before.
        val order = pending.orderId ?: return@LaunchedEffect
        state = "Проверяю оплату…"
        // Up to 40 checks, each followed by a 3 s wait, so one round lasts about two minutes
        // before waiting for the next resume.
        repeat(40) { attempt ->
            val p: JSONObject? = withContext(Dispatchers.IO) { runCatching { api.payment(order) }.getOrNull() }
            if (p != null) {
                val status = p.optString("status")
                if (p.optBoolean("granted")) {
                    pending.orderId = null
                    // isNull is true for a missing or JSON-null planUntil, and that case becomes
                    // null before Gallery.time, which drops the end-date suffix.
                    val until = Gallery.time(if (p.isNull("planUntil")) null else p.optString("planUntil"))
                    val plan = p.optString("plan")
                    val suffix = until?.let { " до " + Gallery.date(it, ZoneId.systemDefault()) } ?: ""
                    state = "Оплата прошла: тариф «$plan»$suffix."
                    onGranted()
                    return@LaunchedEffect
                }
                // Any status other than new, created or paid ends the check as failed and forgets
                // the order. An order that is paid but not yet granted keeps being polled.
                if (status !in listOf("new", "created", "paid")) {
                    pending.orderId = null
                    state = "Оплата не прошла, тариф не изменился."
                    return@LaunchedEffect
                }
            } else if (attempt > 2) {
                // Failed requests on the first three attempts (0 to 2) are retried. A failure from
                // the fourth attempt on stops polling but keeps the order for the next resume.
                state = "Нет связи с сервером. Проверю оплату, когда вы снова откроете приложение."
                return@LaunchedEffect
            }
            delay(3000L)
        }
        // Reached only after all 40 attempts saw a still-pending status; the order id is kept, so
        // the next resume checks again.
        state = "Банк ещё не подтвердил оплату. Проверю, когда вы снова откроете приложение."
    }

    state?.let {
        Text(it, color = MaterialTheme.colorScheme.primary)
    }
}
