/*
 * Renders a scrolling home dashboard with a greeting header and logout, a balance card, a transfer
 * card, an assistant-advice card and a planner summary for today, each card navigating by a route
 * string through onNavigate. On first composition, two effects load the assistant's short advice
 * and the day's planner tasks from RetrofitClient.apiService through the private aiApi and
 * plannerRepository objects. Each load is wrapped by repoResult into a RepoResult. Results go into
 * three remembered state holders that the cards read, so the cards recompose when a load finishes.
 * The private composables at the end supply the shared header, card and balance layouts.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Logout
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.PlannerTask
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import com.fenbevan.partner.ui.theme.fenbevanGreenLight
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary

@Composable
fun DashboardScreen(
    name: String,
    mainAccount: String,
    mainBalance: String,
    mainCurrency: String,
    onFenbevanTransferClick: () -> Unit,
    onFenbevanAccountClick: () -> Unit,
    onProfileClick: () -> Unit,
    onLogout: () -> Unit,
    onNavigate: (String) -> Unit
) {
    // A blank or whitespace-only name falls back to the generic greeting word, so the header never
    // reads as a bare "Привет, ".
    val safeName = name.ifBlank { "Друг" }

    // Screen-level state shown by the assistant and planner cards.
    val adviceState = remember { mutableStateOf<String?>(null) }
    // Null means the tasks have not arrived yet; the planner card shows a loading text until this
    // or failedState changes.
    val tasksState = remember { mutableStateOf<List<com.fenbevan.partner.data.model.PlannerTask>?>(null) }
    // Checked before tasksState in the planner text, so a failed load shows the error message even
    // while the list is still null.
    val failedState = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once when the screen enters composition and is cancelled when it
    // leaves. Any non-success result leaves the advice null, and the card keeps showing its
    // "preparing advice" placeholder.
    LaunchedEffect(Unit) {
        when (val result = aiApi.getShortAdvice()) {
            is RepoResult.Success -> adviceState.value = result.data
            else -> adviceState.value = null
        }
    }

    LaunchedEffect(Unit) {
        // The `when` handles both RepoResult subclasses. On success the flag is cleared; on error
        // only the flag is set, and any list already held is kept.
        when (val result = plannerRepository.getTasks(System.currentTimeMillis())) {
            is RepoResult.Success -> {
                tasksState.value = result.data
                failedState.value = false
            }
            is RepoResult.Error -> {
                failedState.value = true
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.28f)
                    )
                )
            )
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {

        // The logout icon is passed as the header's trailing slot, so it sits at the far end of
        // the greeting row.
        FenbevanHeader(
            title = "Привет, $safeName",
            subtitle = "Рады видеть вас в Green Leaf Bank",
            trailing = {
                DashboardHeaderLogoutButton(
                    onLogout = onLogout
                )
            }
        )

        FenbevanCard(
            modifier = Modifier.clickable {
                onNavigate("fenbevan_account")
            }
        ) {
            // Blank inputs are replaced one by one, so an empty balance renders as "0.00 ₽" under
            // the default account title.
            FenbevanBalanceHeader(
                title = mainAccount.ifBlank { "Счёт Green Leaf" },
                balance = mainBalance.ifBlank { "0.00" },
                currency = mainCurrency.ifBlank { "₽" }
            )
        }

        Text(
            text = "Главное меню",
            fontWeight = FontWeight.Bold
        )

        FenbevanCard(
            modifier = Modifier.clickable {
                // The whole card and the button inside it both open the same "fenbevan_transfer"
                // route.
                onNavigate("fenbevan_transfer")
            }
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "🍃 Green Leaf перевод",
                    fontWeight = FontWeight.Bold
                )

                Text("Перевод между счетами уровня 1")

                Button(
                    onClick = { onNavigate("fenbevan_transfer") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Перейти к переводу")
                }
            }
        }

        FenbevanCard(
            modifier = Modifier.clickable { onNavigate("ai") }
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("✦ Мой ассистент", color = fenbevanGreenLight, fontWeight = FontWeight.Bold)
                // Stays on the placeholder text both while loading and after a failed advice
                // request, because both cases leave the state null.
                Text(
                    adviceState.value ?: "Готовлю короткий совет по вашим данным…",
                    style = MaterialTheme.typography.bodyLarge
                )
                Text("Обсудить подробнее →", color = fenbevanGreenLight)
            }
        }

        FenbevanCard(
            modifier = Modifier.clickable { onNavigate("planner") }
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.EventNote,
                    contentDescription = null,
                    tint = fenbevanGreenLight
                )
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("Сегодня в плане", fontWeight = FontWeight.Bold)
                    Text(
                        text = when {
                            failedState.value -> "Не удалось загрузить задачи"
                            tasksState.value == null -> "Загрузка…"
                            // The non-null assertions here are only reached after the null check
                            // above, within the same read of the state.
                            tasksState.value!!.isEmpty() -> "Добавьте первую задачу на сегодня"
                            else -> {
                                // Only isDone values of exactly 0 and 1 are counted, so any other
                                // value appears in neither number. For example, flags [0, 1, 0]
                                // give "2 осталось · 1 выполнено".
                                val pending = tasksState.value!!.count { it.isDone == 0 }
                                val done = tasksState.value!!.count { it.isDone == 1 }
                                "$pending осталось · $done выполнено"
                            }
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = fenbevanTextSecondary
                    )
                }
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = fenbevanTextSecondary
                )
            }
        }
    }
}

/**
 * Header icon that logs the user out of the account.
 */
@Composable
private fun DashboardHeaderLogoutButton(onLogout: () -> Unit) {
    IconButton(onClick = onLogout) {
        Icon(
            imageVector = Icons.Default.Logout,
            contentDescription = "Выйти из аккаунта"
        )
    }
}

/** The outcome of one dashboard request: its data, or the failure in its place. */
private sealed class RepoResult<out T> {
    /**
     * Error is typed RepoResult<Nothing>, and with `out T` it fits any RepoResult<T>, so one error
     * class serves every load.
     */
    data class Success<T>(val data: T) : RepoResult<T>()
    data class Error(val cause: Exception) : RepoResult<Nothing>()
}

/**
 * Runs the load and wraps its value as Success. Any other Exception becomes Error, and the caller
 * never sees a throw from a failed request.
 */
private suspend fun <T> repoResult(load: suspend () -> T): RepoResult<T> = try {
    RepoResult.Success(load())
} catch (e: CancellationException) {
    // Cancellation is rethrown rather than wrapped, so leaving the screen still stops the
    // enclosing LaunchedEffect instead of recording a failed load.
    throw e
} catch (e: Exception) {
    RepoResult.Error(e)
}

/** The assistant's short advice from the partner API. */
private object aiApi {
    /**
     * Returns only the text field of the advice response, wrapped as a RepoResult.
     */
    suspend fun getShortAdvice() = repoResult { RetrofitClient.apiService.assistantAdvice().text }
}

/** The planner tasks of the day that holds the given moment, in the planner's time zone. */
private object plannerRepository {
    suspend fun getTasks(millis: Long) = repoResult {
        // The moment is turned into a yyyy-MM-dd day string in the Asia/Irkutsk zone (UTC+8), not
        // the device zone. For example, 20:00 UTC is already 04:00 of the next day there, so the
        // next day's tasks are requested. Locale.ROOT keeps the digits in ASCII.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Irkutsk") }
        // The endpoint receives the day string, and only the items list of its response is
        // returned.
        RetrofitClient.apiService.getTasksByDay(day.format(Date(millis))).items
    }
}

@Composable
private fun FenbevanHeader(title: String, subtitle: String, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes all the width that the trailing content leaves, pushing the
        // trailing slot to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(subtitle, color = fenbevanTextSecondary)
        }
        trailing()
    }
}

@Composable
private fun FenbevanCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is chained after the caller's modifier, so a clickable passed in covers the
    // full-width card.
    Card(modifier.fillMaxWidth(), content = content)
}

@Composable
private fun FenbevanBalanceHeader(title: String, balance: String, currency: String) {
    Column(Modifier.padding(20.dp)) {
        Text(title, color = fenbevanTextSecondary)
        // Balance and currency are joined with a single space into one headline line.
        Text("$balance $currency", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    }
}
