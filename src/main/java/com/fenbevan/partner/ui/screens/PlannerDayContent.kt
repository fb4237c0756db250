/*
 * Renders one planner day, chosen by the "date" route argument, from a shared task list. The day's
 * tasks are sorted by time, counted for the summary and narrowed by a filter chip and a search
 * query. Each row is built by PlannerTaskItemContent, which gets the same tasks, response, busy
 * and deleting state. Setting deleting opens a confirm dialog that hands the task to
 * deleteTaskAndRefresh in the given scope. Day arrows compute neighbouring dates with shiftDay and
 * navigate to another "day/..." route.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.ui.theme.FenbevanTextSecondary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Planner day view: date header, remaining/done summary, search field,
// filter chips, task list and the button that adds a task for the day.
@Composable
fun AnimatedContentScope.PlannerDayContent(
    today: String,
    tasks: MutableState<List<PlannerTask>>,
    navController: NavHostController,
    scope: CoroutineScope,
    isDone: MutableState<Boolean>,
    isArchive: MutableState<Boolean>,
    response: MutableState<String?>,
    busy: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    // Without a "date" argument the view shows today; the string is compared with task dates and
    // passed to shiftDay, so it must be "yyyy-MM-dd".
    val date = entry.arguments?.getString("date") ?: today
    // Keying both saved states on date resets the filter to "Все" and clears the search whenever
    // another day is shown.
    var filterName by rememberSaveable(date) { mutableStateOf("Все") }
    var query by rememberSaveable(date) { mutableStateOf("") }
    // The task whose deletion waits for confirmation.
    val deleting = remember { mutableStateOf<PlannerTask?>(null) }
    // Matching relies on taskDate starting with a "yyyy-MM-dd" prefix, so the first 10 characters
    // equal the route date; the day's tasks are ordered by their time.
    val dayTasks = tasks.value.filter {
        it.taskDate.take(10) == date
    }
        .sortedWith(TaskTimeComparator<PlannerTask>())
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        // Pops only the top entry. The day arrows keep "calendar" directly underneath, so this
        // normally returns to the calendar.
        TextButton({
            navController.popBackStack()
        }) {
            Text("К календарю")
        }
        // Previous and next day move relative to the shown day.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // popUpTo("calendar") without inclusive removes the entries above the calendar before
            // the new day is pushed. Stepping through many days therefore never grows the back
            // stack past one day entry.
            IconButton({ navController.navigate("day/${shiftDay(date, -1)}") { popUpTo("calendar") } }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Предыдущий день")
            }
            // Reversing the dash-separated parts turns "yyyy-MM-dd" into "dd.MM.yyyy" for display.
            Text(
                date.split("-").reversed().joinToString("."),
                style = MaterialTheme.typography.headlineLarge,
            )
            IconButton({ navController.navigate("day/${shiftDay(date, 1)}") { popUpTo("calendar") } }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Следующий день")
            }
        }
        // Open and done counts test isDone against 0 and 1 separately, so a task with any other
        // value falls into neither.
        Text(
            "${dayTasks.count { it.isDone == 0 }} осталось · ${dayTasks.count { it.isDone == 1 }} выполнено",
            color = FenbevanTextSecondary,
        )
        OutlinedTextField(
            query,
            { query = it },
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            singleLine = true,
            label = { Text("Поиск") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        )
        Row(
            Modifier.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chip labels are also the filter values compared in visibleTasks, so changing a
            // label means changing those comparisons too.
            listOf("Все", "В плане", "Готово").forEach {
                FilterChip(
                    selected = filterName == it,
                    onClick = { filterName = it },
                    label = { Text(it) },
                )
            }
        }
        // "Все" shows every task, "Готово" only done ones, "В плане" only open ones;
        // the query is matched against title, description and contact fields.
        val visibleTasks = dayTasks.filter { task ->
            (filterName == "Все" || (filterName == "Готово") == (task.isDone == 1)) &&
                listOf(task.title, task.description, task.contactName, task.contactPhone)
                    .any { it != null && it.contains(query.trim(), ignoreCase = true) }
        }
        // weight(1f) lets the list take the height left over between the header controls and the
        // add button.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
            modifier = Modifier.weight(1f),
        ) {
            // Rows are keyed by task id, so ids must be unique within the visible list, because
            // Compose rejects duplicate keys. The deleting state is passed in so a row can open
            // the confirm dialog below.
            items(visibleTasks.size, key = { visibleTasks[it].id }) { index ->
                PlannerTaskItemContent(visibleTasks, scope, navController, date, busy, tasks, response, deleting)(this, index)
            }
            // The placeholder depends on dayTasks, not visibleTasks, so a day whose tasks are all
            // hidden by filter or search shows an empty list instead.
            if (dayTasks.isEmpty()) {
                item {
                    Text(
                        "Нет задач",
                        color = FenbevanTextSecondary,
                    )
                }
            }
        }
        // Adding opens the edit route for the shown date. The button is disabled while either
        // isDone or isArchive is set.
        Button(
            {
                openEdit(navController, date)
            },
            Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .height(54.dp),
            enabled = !isDone.value && !isArchive.value,
        ) {
            Text("Добавить задачу")
        }
    }
    // Confirming clears deleting before launching, so the dialog closes at once, and busy stays
    // set until deleteTaskAndRefresh resets it.
    deleting.value?.let { task ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = ComposableSingletons.deleteDialogTitle,
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    busy.value = true
                    scope.launch { deleteTaskAndRefresh(task, tasks, response, busy) }
                }, content = ComposableSingletons.deleteButtonLabel)
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }, content = ComposableSingletons.cancelButtonLabel) },
        )
    }
}

// The yyyy-MM-dd date the given number of days away, counted in the planner's time zone.
private fun shiftDay(date: String, days: Int): String {
    // Parsing and formatting both use the fixed Asia/Irkutsk zone, so the parsed midnight stays a
    // midnight of the same calendar day whatever the device zone is.
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Irkutsk") }
    // Adding to DAY_OF_MONTH rolls over month and year ends, so stepping forward from the 31st of
    // a month gives the 1st of the next month.
    val calendar = Calendar.getInstance(format.timeZone).apply { time = format.parse(date)!!; add(Calendar.DAY_OF_MONTH, days) }
    return format.format(calendar.time)
}
