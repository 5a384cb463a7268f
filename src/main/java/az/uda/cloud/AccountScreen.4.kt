package az.uda.cloud

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.ZoneId

@Composable
private fun PlansScreen(api: Api, space: Space) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<Plan>>(emptyList()) }
    // null means the switch was never touched. Every read uses card == true, so it counts as off.
    var card by remember { mutableStateOf<Boolean?>(null) }
    var months by remember { mutableStateOf(1) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Keyed on Unit, so plans load once each time this screen enters composition. A null result is
    // shown as a lost connection.
    LaunchedEffect(Unit) {
        busy = true
        val loaded = withContext(Dispatchers.IO) { api.plans() }
        if (loaded != null) list = loaded else error = "Нет связи с сервером."
        busy = false
    }

    // Creates an order, remembers it for PaymentCheck and opens the payment page
    fun buy(plan: Plan) {
        scope.launch {
            // busy disables the period and buy buttons while the request runs, so a second tap
            // cannot create a second order.
            busy = true
            error = null
            val order = withContext(Dispatchers.IO) { api.order(plan.id, months, card == true) }
            if (order == null) {
                error = "Нет связи с сервером."
            } else {
                // The order id is saved before the browser opens, so PaymentCheck finds it when
                // the app resumes.
                PendingPayment(context).orderId = order.optString("orderId")
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(order.optString("url"))))
            }
            busy = false
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // После каждого возврата из браузера проверяем, прошла ли оплата
                PaymentCheck(api = api, onGranted = { error = null })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    for (m in listOf(1, 12)) {
                        TextButton(
                            enabled = !busy && months != m,
                            onClick = { months = m },
                        ) {
                            Text(
                                if (m == 12) "12 месяцев" else "1 месяц",
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Картой", style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.width(8.dp))
                    Switch(
                        checked = card == true,
                        onCheckedChange = { card = it },
                    )
                }
                list.forEach { plan ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The shown price is the monthly price times the chosen period, e.g. 300₽
                        // shows as 3600₽ for 12 months.
                        Text(
                            "«${plan.id}» — ${plan.priceRub * months}₽",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f).padding(end = 8.dp),
                        )
                        TextButton(
                            enabled = !busy,
                            onClick = { buy(plan) },
                        ) {
                            Text("Покупаю")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PaymentCheck(api: Api, onGranted: () -> Unit) {
    val context = LocalContext.current
    val pending = remember { PendingPayment(context) }
    var resumed by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<String?>(null) }

    LifecycleResumeEffect(Unit) {
        // Every resume, including the first one, bumps this counter, which restarts the polling
        // effect below.
        resumed++
        onPauseOrDispose { }
    }

    // Polls the order status after every resume: up to 40 attempts, 3 s apart
    LaunchedEffect(resumed) {
        // With no saved order there is nothing to check.
        val order = pending.orderId ?: return@LaunchedEffect
        state = "Проверяю оплату…"
        // 40 attempts 3000 ms apart give about two minutes of polling per resume.
        repeat(40) { attempt ->
            val p: JSONObject? = withContext(Dispatchers.IO) { api.paymentStatus(order) }
            if (p != null) {
                val status = p.optString("status")
                if (p.optBoolean("granted")) {
                    // Clearing the id stops later resumes from polling a finished order. On
                    // timeout or lost connection it is kept, so the next resume checks again.
                    pending.orderId = null
                    // isNull is checked first because optString turns a JSON null into the text
                    // "null".
                    val until = Gallery.time(if (p.isNull("planUntil")) null else p.optString("planUntil"))
                    val plan = p.optString("plan")
                    val suffix = until?.let { " до " + Gallery.date(it, ZoneId.systemDefault()) } ?: ""
                    state = "Оплата прошла: тариф «$plan»$suffix."
                    onGranted()
                    return@LaunchedEffect
                }
                // Any status outside these three ends the check as a failed payment.
                if (status !in listOf("new", "created", "paid")) {
                    pending.orderId = null
                    state = "Оплата не прошла, тариф не изменился."
                    return@LaunchedEffect
                }
            } else if (attempt > 2) {
                // A failed request ends polling only from the fourth attempt on; failures in the
                // first three attempts just wait and retry.
                state = "Нет связи с сервером. Проверю оплату, когда вы снова откроете приложение."
                return@LaunchedEffect
            }
            delay(3000L)
        }
        state = "Банк ещё не подтвердил оплату. Проверю, когда вы снова откроете приложение."
    }

    state?.let {
        Text(it, color = MaterialTheme.colorScheme.primary)
    }
}
