package az.uda.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// --- Тарифы ---------------------------------------------------------------

@Composable
private fun PlansScreen(api: Api, space: Space?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<Plan>?>(null) }
    var card by remember { mutableStateOf<Boolean?>(null) }
    // One term applies to every plan card; the default of 1 stays in effect until a chip is
    // tapped.
    var months by remember { mutableStateOf(1) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Keyed on Unit, so plans load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadPlans(api, { card = it }, { list = it }, { error = it }) }
    }

    Text("Тарифы", style = MaterialTheme.typography.headlineSmall)
    PaymentCheck(api, onGranted = {})
    space?.limit?.let { Text("Сейчас у вас ${Money.size(it)}, занято ${Money.size(space.used)}.") }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (card == false) {
        Text(
            "Оплата картой пока не подключена. Тариф может выдать владелец сервиса.",
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Copied to a local because a delegated state property cannot be smart-cast after the null
    // checks below.
    val plans = list
    // The bar shows only while neither plans nor an error has arrived, so a failed load hides it
    // instead of spinning forever.
    if (plans == null && error == null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    if (plans != null && plans.isEmpty()) Text("Тарифов пока нет.")

    if (plans != null && plans.isNotEmpty()) {
        Text("Срок", style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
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
                    plan.oldPriceAzn?.let {
                        Text(
                            Money.azn(it),
                            textDecoration = TextDecoration.LineThrough,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                if (plan.discountPercent > 0) {
                    // The "until" suffix is dropped when the end time cannot be parsed, leaving
                    // just the percentage.
                    val until = Gallery.time(plan.discountUntil)?.let {
                        " до " + Gallery.date(it, ZoneId.systemDefault())
                    }.orEmpty()
                    Text("Скидка ${plan.discountPercent} %$until", style = MaterialTheme.typography.bodySmall)
                }
                plan.features.forEach { feature ->
                    Text("• $feature", style = MaterialTheme.typography.bodyMedium)
                }
                Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            // Clearing busy is left to startPurchase through the callback; until
                            // it does, every buy button stays disabled.
                            startPurchase(api, plan, months, context, { error = it }) { busy = it }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && card == true && space?.limit != null,
                ) {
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
