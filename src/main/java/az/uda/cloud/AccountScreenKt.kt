package az.uda.cloud

import android.content.Intent
import android.graphics.BitmapFactory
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileScreen(api: Api, onSettings: () -> Unit, onSignOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var plans by remember { mutableStateOf(false) }
    var links by remember { mutableStateOf(false) }
    var profile by remember { mutableStateOf<Profile?>(null) }
    var avatar by remember { mutableStateOf<ImageBitmap?>(null) }
    var space by remember { mutableStateOf<Space?>(null) }
    var first by remember { mutableStateOf("") }
    var last by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var changing by remember { mutableStateOf<String?>(null) }
    var round by remember { mutableStateOf(0) }

    // Any change to round reruns this load. Returning from plans, a confirmed payment and a phone
    // change all bump it.
    LaunchedEffect(round) {
        // Загружаем профиль, место и фото в фоне; round перезапускает загрузку
        withContext(Dispatchers.IO) {
            loadProfile(api, context, { space = it }, { p -> profile = p }, { first = it }, { last = it }, { avatar = it }, { error = it })
        }
    }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // busy disables both photo buttons and the avatar tap until the upload ends, and the old
        // messages are cleared.
        busy = true; error = null; done = null; scope.launch {
            try {
                val url = withContext(Dispatchers.IO) { api.uploadAvatar(context, uri) }
                // После загрузки скачиваем сохранённое фото и показываем его
                val kept = url?.let { withContext(Dispatchers.IO) { api.getBytesPublic(it) } }
                val saved = kept?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                if (saved != null) {
                    avatar = saved?.asImageBitmap()
                    done = "Фото сохранено"
                } else {
                    done = "Фото загружено, но показать не удалось. Откройте профиль ещё раз — оно появится."
                }
            } catch (e: ApiException) { error = e.message }
            finally { busy = false }
        }
    }

    if (plans) {
        // The chosen plan may have changed the space, so leaving bumps round to reload it. Leaving
        // links reloads nothing.
        BackHandler { plans = false; round++ }
        TextButton(onClick = { plans = false; round++ }) { Text("Назад") }
        PlansScreen(api, space); return
    }

    if (links) {
        BackHandler { links = false }
        TextButton(onClick = { links = false }) { Text("Назад") }
        LinksScreen(api); return
    }

    Text("Профиль", style = MaterialTheme.typography.headlineSmall)
    // A confirmed payment bumps round, reloading profile and space.
    PaymentCheck(api) { round++ }

    // Круг аватара: фото или инициалы; нажатие — выбор фото
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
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
            // Blank parts are dropped so no stray space appears. When both are blank, the fallback
            // text is shown.
            val nm = listOf(first, last).filter { it.isNotBlank() }.joinToString(" ")
            Text(nm.ifEmpty { "Без имени" }, style = MaterialTheme.typography.titleMedium)
            // Phone is preferred over email. The text is empty until the profile loads.
            Text(profile?.phone ?: profile?.email ?: "", style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                TextButton(onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !busy) { Text(if (avatar == null) "Выбрать фото" else "Сменить фото") }
                // Кнопка удаления — только когда фото есть
                if (avatar != null) TextButton(onClick = {
                    error = null; scope.launch {
                        try {
                            // Deleting does not set busy, so the other buttons stay enabled
                            // meanwhile.
                            withContext(Dispatchers.IO) { api.deleteAvatar() }
                            // Без фото показываются инициалы — сразу сбрасываем картинку.
                            avatar = null
                        } catch (e: ApiException) { error = e.message }
                    }
                }, enabled = !busy) { Text("Удалить фото") }
            }
        }
    }
    done?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    // Карточка тарифа; нажатие открывает выбор тарифа
    PlanCard(space) { plans = true }

    // Имя — поля сразу, сохранение ЯВНОЙ кнопкой
    Text("Имя и фамилия", style = MaterialTheme.typography.titleSmall)
    // Input is capped at 60 characters per field.
    OutlinedTextField(first, { first = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
    OutlinedTextField(last, { last = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Фамилия") }, singleLine = true)
    val p = profile
    // The button appears only when the trimmed fields differ from the stored names, with a null
    // name treated as "". A stored null and a field of "  " count as equal.
    if (p != null && (first.trim() != (p.firstName ?: "") || last.trim() != (p.lastName ?: ""))) {
        Button(onClick = {
            busy = true; error = null; done = null; scope.launch {
                try {
                    // A name left empty after trimming is sent as null, so clearing the field
                    // clears the name.
                    val f = first.trim().ifEmpty { null }; val l = last.trim().ifEmpty { null }
                    api.updateProfile(p.resourceId, f, l, null)
                    // Updating the local copy hides the button without reloading the profile.
                    profile = p.copy(firstName = f, lastName = l); done = "Имя сохранено"
                } catch (e: ApiException) { error = e.message } finally { busy = false }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Сохранить") }
    }

    Text("Вход", style = MaterialTheme.typography.titleSmall)
    // While the profile is still null, the phone and password buttons are shown.
    if (p != null && !p.hasPassword) {
        // Вошёл через Google — пароля нет, «сменить пароль» не предлагаем
        Text("Вы входите через Google. Пароль можно задать на сайте cloud.example/cloud, в профиле.",
            style = MaterialTheme.typography.bodySmall)
    } else {
        OutlinedButton({ changing = "phone" }, Modifier.fillMaxWidth()) {
            // An unloaded profile also shows "Добавить".
            Text(if (p?.phone == null) "Добавить номер телефона" else "Сменить номер телефона")
        }
        OutlinedButton({ changing = "password" }, Modifier.fillMaxWidth()) { Text("Сменить пароль") }
    }
    OutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) { Text("Настройки") }
    OutlinedButton({ links = true }, Modifier.fillMaxWidth()) { Text("Ссылки") }
    OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Выйти") }

    // Only a phone change reloads the profile; a password change just shows the message.
    when (changing) {
        "phone" -> ChangeDialog(true, api, { changing = null }) { m -> done = m; changing = null; round++ }
        "password" -> ChangeDialog(false, api, { changing = null }) { m -> done = m; changing = null }
    }
}

@Composable
private fun PlansScreen(api: Api, space: Space?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = LocalCloudSession.current
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var checkoutUrl by remember { mutableStateOf<String?>(null) }
    var confirming by remember { mutableStateOf(false) }  // ссылка ушла, ждут возврат
    var error by remember { mutableStateOf<String?>(null) }
    // Срок для время-связанных тарифов, в месяцах
    var months by remember { mutableStateOf(12) }

    fun loadPlans() {
        // Без аккаунта тарифы не загружаем
        session.account ?: return
        // Clearing confirming here is what sends "not paid yet" back to the plan list.
        confirming = false
        scope.launch {
            try { plans = api.getPlans() } catch (e: ApiException) { error = e.message }
        }
    }

    // Вернулись с оплаты — проверяем подписку и перечитываем тарифы.
    val until = LocalPaymentReturn.current.value
    // Each new payment-return value reruns the check once. On null it does nothing.
    LaunchedEffect(until) {
        if (until != null) {
            if (api.paymentConfirmed(until)) session.refresh(api)
            loadPlans()
        }
    }

    LaunchedEffect(Unit) { loadPlans() }

    // Ссылку оплаты открываем во внешнем приложении
    LaunchedEffect(checkoutUrl) {
        checkoutUrl?.let {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, it.toUri()))
            confirming = true
            // Resetting the key to null lets the effect fire again if the same link is chosen a
            // second time.
            checkoutUrl = null
        }
    }

    // Возврат через /payment-check — проверяем оплату и перечитываем тарифы
    val returnUrl = LocalPaymentCheckReturn.current.value
    LaunchedEffect(returnUrl) {
        if (returnUrl != null) {
            if (api.paymentConfirmed(returnUrl)) session.refresh(api)
            loadPlans()
        }
    }

    if (confirming) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            // This is true also when both ids are null.
            val placed = api.mySpace()?.spaceResourceId == space?.spaceResourceId
            Text(
                if (placed) "Готово — облако оплачено"
                else "Когда оплатите, проверьте подписку — облако подключится само",
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { scope.launch { if (api.checkMySpace()) session.refresh(api); loadPlans() } }) { Text("Проверить подписку") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton({ loadPlans() }) { Text("Я ещё не оплатил — вернуться назад") }
        }
        return
    }

    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Выберите облако по вкусу", style = MaterialTheme.typography.headlineSmall)
        space?.let {
            // 2_000_000_000_000 gives 2000.0, which takes the Fmt.quota branch.
            val gb = it.storageCapacity / 1_000_000_000.0
            Text(if (gb >= 1000) "Сейчас: ${Fmt.quota(gb)}" else "Сейчас: ${it.storageCapacity.roundToInt()} ГБ ТЕЯ-room")
            Text("Размер и цена — время-связанного тарифа; пожизненные сравниваются по объёму.",
                style = MaterialTheme.typography.bodySmall)
        } ?: Text("Дисковая квота: как выбранный размер.")
        Spacer(Modifier.height(16.dp))
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Ползунок срока в месяцах
        TimeLimitedSlider(months, { months = it })

        val unsupported = stringResource(R.string.unsupported_type)
        // Each group is sorted by capacity, smallest first.
        val timeLimited = plans.filter { !it.isForever }.sortedBy { it.capacity }
        val forever = plans.filter { it.isForever }.sortedBy { it.capacity }
        // Пожизненные тарифы — только текущий или не меньше текущего места
        val header = listOf(
            stringResource(R.string.plan_space),
            stringResource(R.string.plan_price),
        )
        // Rows with the same first cell keep only the first one. Time-limited rows come first, so
        // they win over a forever plan of the same size. Elvis binds tighter than >=, so with no
        // space every forever plan passes the filter.
        val rows = (
            timeLimited.map { row(it, months, BuildConfig.VERSION_CODE, unsupported) } +
            forever.filter { it.isCurrent || it.capacity >= space?.storageCapacity ?: 0.0 }
                .map { row(it, 0, BuildConfig.VERSION_CODE, unsupported) }
        ).distinctBy { it[0] }

        if (rows.isNotEmpty()) {
            // Choosing a row stores its link; the effect above opens it.
            PlansTable(header, rows, null) { b -> checkoutUrl = b }
        }
        // The spinner shows while the list is empty and no error is set, including before the
        // first load finishes.
        if (plans.isEmpty() && error == null) CircularProgressIndicator()
    }
}

/** Карточка тарифа в профиле; нажатие открывает выбор тарифа. */
@Composable
private fun PlanCard(space: Space?, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), onClick = onClick) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.monthly_subscription))
                    Text(space?.description ?: stringResource(R.string.plan_unknown))
                    // A capacity of 1000 or more shows the unknown-price text instead of the
                    // monthly price.
                    Text(if ((space?.storageCapacity ?: 0.0) >= 1000) stringResource(R.string.price_unknown) else Fmt.monthly(space?.price))
                }
                Text(stringResource(R.string.change_plan))
            }
            // Полоса заполненности места
            UsageBar(ServicePlan.donutFraction(space?.storageCapacity ?: 0.0), Modifier.padding(top = 8.dp).fillMaxWidth(), Modifier.height(8.dp))
        }
    }
}

/**
 * Проверка оплаты. Карточка видна, только пока место не оплачено.
 */
@Composable
private fun PaymentCheck(api: Api, onDone: () -> Unit) {
    val session = LocalCloudSession.current
    var status by remember { mutableStateOf<PaymentStatus?>(null) }
    var busy by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        try { status = api.paymentStatus() } catch (_: ApiException) {}
    }
    // The card shows only when a status is loaded and unpaid. A failed status request leaves
    // status null, which hides it.
    run header@{
        val st = status ?: return@header
        if (st.paid) return@header
        Card(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text(stringResource(R.string.cloud_not_paid),
                    color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(6.dp))
                Button(enabled = !busy, onClick = {
                    busy = true
                    ioScope.launch {
                        // Status, session and the parent refresh only when checkMySpace reports
                        // true. busy is cleared either way.
                        if (api.checkMySpace()) {
                            runCatching { status = api.paymentStatus() }
                            session.refresh(api)
                            onDone()
                        }
                        busy = false
                    }
                }) { Text(stringResource(R.string.cloud_check_payment)) }
            }
        }
    }
}

/**
 * Диалог смены номера телефона или пароля с подтверждением кодом.
 */
@Composable
private fun ChangeDialog(showPhone: Boolean, api: Api, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val e = api.email
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }; var pw by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }; var code by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Availability is read once for the dialog's lifetime.
    val biometricAvailable = remember { BiometricLock.available(ctx) }
    fun confirmWithBiometricThen(action: () -> Unit) {
        val activity = ctx.findActivity()
        if (activity != null && biometricAvailable) {
            BiometricLock.confirm(activity, ctx.getString(R.string.confirm_change), action)
        } else {
            action()
        }
    }
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text(if (showPhone) "Смена номера телефона" else "Смена пароля") },
        text = { Column {
            Text(if (showPhone) "Привязать или сменить номер телефона. Текущий номер придёт на почту; код на новом номере подтверждается на телефоне — появится запрос."
                 else "Текущий пароль придёт на вашу почту. Новый набирается один раз.")
            Spacer(Modifier.height(8.dp))
            // The address is shown read-only; edits are ignored.
            OutlinedTextField(e, {}, enabled = false, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(pw, { pw = it }, placeholder = { Text(if (showPhone) "Пароль" else "Текущий пароль") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            if (showPhone) OutlinedTextField(phone, { phone = it }, placeholder = { Text("Новый телефон (+994…)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            else OutlinedTextField(newPw, { newPw = it }, placeholder = { Text("Новый пароль") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            // Поле кода — после отправки
            if (sent) OutlinedTextField(code, { code = it }, placeholder = { Text("Код из письма") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } },
        confirmButton = {
            Button(enabled = !busy, onClick = {
                busy = true; err = null; scope.launch {
                    try {
                        // The button works in two steps. The first press asks for a code and
                        // reveals the code field. Every later press verifies that code with the
                        // same password.
                        if (!sent) { api.requestChange(e, pw, "changeCredential"); sent = true }
                        else {
                            val confirmation = api.verifyCredentialChangeCode(e, pw, code)
                            // The code is verified before this point. When an activity and
                            // biometrics are both available, the result goes through
                            // BiometricLock.confirm; otherwise it runs immediately.
                            confirmWithBiometricThen {
                                onDone(if (showPhone) "На номер придёт код — подтвердите на телефоне"
                                       else "Пароль изменён, на почту ушло письмо")
                                if (showPhone) ctx.startActivity(Intent(Intent.ACTION_VIEW, confirmation.url.toUri()))
                            }
                            // Leaving from inside try still runs finally, so busy is reset after a
                            // verified code too.
                            return@launch
                        }
                    } catch (x: ApiException) { err = x.message } finally { busy = false }
                }
            }) { Text(when { !sent -> "Прислать код"; showPhone -> "Подтвердить"; else -> "Сменить" }) }
        },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } })
}
