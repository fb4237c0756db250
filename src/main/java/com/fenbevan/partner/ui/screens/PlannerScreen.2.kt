package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navArgument
import androidx.navigation.compose.rememberNavController

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.ui.theme.fenbevanBackground as FenbevanBackground

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * All calendar math here uses this fixed zone instead of the device zone, so day and month
 * boundaries stay the same whatever zone the phone is set to.
 */
private val plannerZone: TimeZone = TimeZone.getTimeZone("Asia/Irkutsk")

@Composable
fun PlannerScreen(openDate: String? = null) {
    val navController = rememberNavController()
    // Only the month offset is saveable; the other state starts over after recreation and the load
    // effect fetches again.
    var monthOffset by rememberSaveable { mutableStateOf(0) }
    var reloadKey by remember { mutableIntStateOf(0) }
    var tasks by remember { mutableStateOf<List<PlannerTask>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var selectedTask by remember { mutableStateOf<PlannerTask?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on monthOffset, so the calendar is rebuilt only when the shown month changes. Setting
    // day 1 before adding months keeps it on the first of a month whatever today's date is.
    val monthCal = remember(monthOffset) {
        Calendar.getInstance(plannerZone).apply {
            set(Calendar.DAY_OF_MONTH, 1)
            add(Calendar.MONTH, monthOffset)
        }
    }
    val year = monthCal.get(Calendar.YEAR)
    val month = monthCal.get(Calendar.MONTH)
    // Read on every recomposition, so "today" moves forward if the screen stays open past
    // midnight.
    val today = Calendar.getInstance(plannerZone)
    val todayDate = plannerDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))

    LaunchedEffect(openDate) {
        if (openDate != null) {
            // Strict parsing in the planner zone makes an impossible date like 2024-02-30 fail
            // rather than roll over. Any parse failure gives null, and the deep link is then
            // ignored.
            val parsed = runCatching {
                SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
                    isLenient = false; timeZone = plannerZone
                }.parse(openDate)
            }.getOrNull()
            if (parsed != null) {
                // For example, today in November 2024 (MONTH 10) and an open date of 2025-02-10
                // (MONTH 1) give (2025 - 2024) * 12 + 1 - 10 = 3.
                val target = Calendar.getInstance(plannerZone).apply { time = parsed }
                // Month offset between today and the opened date
                monthOffset = (target.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12 +
                        target.get(Calendar.MONTH) - today.get(Calendar.MONTH)
                // launchSingleTop keeps a second copy of the same day route from being stacked on
                // top of itself.
                navController.navigate("day/$openDate") { launchSingleTop = true }
            }
        }
    }

    // Changing the month cancels a load still in flight and starts a new one. Bumping reloadKey
    // refetches the same month.
    LaunchedEffect(year, month, reloadKey) {
        loading = true
        error = null
        // Cleared first so the previous month's tasks never show under the new month.
        tasks = emptyList()
        try {
            // Calendar.MONTH is zero-based, so January is sent as 1.
            val r = RetrofitClient.apiService.getTasksByMonth(year, month + 1)
            tasks = r.items
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by a restarted or departed effect is not shown as an
            // error.
            throw e
        } catch (e: Exception) {
            error = e.taskError()
        } finally {
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().background(FenbevanBackground)) {
        error?.let {
            Surface(color = MaterialTheme.colorScheme.errorContainer) {
                // Retry bumps reloadKey, which reruns the load effect above.
                RetryableError(
                    message = it,
                    onRetry = { reloadKey++; refreshing = true },
                    modifier = Modifier.fillMaxWidth().padding(12.dp)
                )
            }
        }
        if (loading || refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        // weight(1f) gives the NavHost whatever height is left below the error banner and the
        // progress bar.
        NavHost(navController, startDestination = "calendar", modifier = Modifier.weight(1f)) {
            composable("calendar") {
                PlannerCalendarContent(
                    year = year, month = month, now = today,
                    tasks = tasks,
                    onPrevMonth = { monthOffset-- },
                    onNextMonth = { monthOffset++ },
                    onToday = { monthOffset = 0 },
                    onDayClick = { date -> navController.navigate("day/$date") { launchSingleTop = true } },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            composable(
                "day/{date}",
                arguments = listOf(navArgument("date") { type = NavType.StringType }),
            ) { backStack ->
                val date = backStack.arguments?.getString("date") ?: return@composable
                PlannerDayContent(
                    date = date,
                    todayDate = todayDate,
                    monthCal = monthCal,
                    tasks = tasks,
                    onBack = { navController.popBackStack() },
                    onPrevDay = {
                        val idx = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH)
                        if (idx >= 1) navController.navigate("day/${plannerDate(year, month, idx)}") { launchSingleTop = true }
                    },
                    onNextDay = {
                        val np = 1
                        navController.navigate("day/${plannerDate(year, month, np)}") { launchSingleTop = true }
                    },
                    onTaskClick = { selectedTask = it },
                    onToggleDone = { task ->
                        scope.launch {
                            refreshing = true
                            try {
                                val r = RetrofitClient.apiService.completePlannerTask(task.id)
                                // The server's copy replaces the task with the same id. If no task
                                // has that id, the list is left unchanged.
                                tasks = tasks.map { if (it.id == r.item.id) r.item else it }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                error = e.taskError()
                            } finally { refreshing = false }
                        }
                    },
                    onToggleHabit = { task, dayDate ->
                        val completion = task.completions.firstOrNull { it.date == dayDate } ?: return@PlannerDayContent
                        scope.launch {
                            // This is reached only when the habit has a completion entry for
                            // dayDate; otherwise the tap does nothing.
                            refreshing = true
                            try {
                                val r = RetrofitClient.apiService.completePlannerTaskInstance(task.id, completion.id)
                                tasks = tasks.map { if (it.id == r.item.id) r.item else it }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                error = e.taskError()
                            } finally { refreshing = false }
                        }
                    },
                )
            }
        }
    }

    val task = selectedTask
    if (task != null) {
        AlertDialog(
            onDismissRequest = { selectedTask = null },
            confirmButton = {
                Row {
                    // Habits mark their first completion entry, not one chosen by date.
                    if (task.isHabit && task.completions.isNotEmpty()) {
                        // Disabled while any request runs, so repeated taps send only one request.
                        TextButton(enabled = !refreshing, onClick = {
                            val completion = task.completions.first()
                            scope.launch {
                                refreshing = true
                                try {
                                    val r = RetrofitClient.apiService.completePlannerTaskInstance(task.id, completion.id)
                                    tasks = tasks.map { if (it.id == r.item.id) r.item else it }
                                    // The dialog closes only on success. On failure it stays open,
                                    // and the error banner shows the message.
                                    selectedTask = null
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) { error = e.taskError() }
                                finally { refreshing = false }
                            }
                        }) { Text("Отметить выполнение") }
                    } else if (!task.isDone) {
                        TextButton(enabled = !refreshing, onClick = {
                            scope.launch {
                                refreshing = true
                                try {
                                    val r = RetrofitClient.apiService.completePlannerTask(task.id)
                                    tasks = tasks.map { if (it.id == r.item.id) r.item else it }
                                    selectedTask = null
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) { error = e.taskError() }
                                finally { refreshing = false }
                            }
                        }) { Text("Завершить") }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { selectedTask = null }) { Text("Закрыть") } },
            title = { Text("Задача") },
            text = {
                Column {
                    Text(task.title, style = MaterialTheme.typography.titleMedium)
                    if (task.description.isNotBlank()) {
                        Text(task.description, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                    }
                    val recurLabels = mapOf("daily" to "Ежедневно", "weekly" to "Еженедельно", "monthly" to "Ежемесячно", "interval_days" to "Периодическая")
                    // A recurrence value missing from the map is shown as it is.
                    Text(recurLabels[task.recurrence] ?: task.recurrence, style = MaterialTheme.typography.bodySmall)
                    task.taskTime?.let {
                        // Null dates are dropped. A single date gets no separator, and with both
                        // null only the label shows.
                        Text(
                            "Дата: " + listOfNotNull(it.startDate, it.dueDate).joinToString(" - "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }
}
