/*
 * Builds the lazy-list content for one planner day, plus small helpers that create and write the
 * MutableState holders for filter and search text. plannerItems takes the already filtered list
 * and the caller's shared state (busy, tasks, error, deleting). It adds an empty-state card when
 * nothing is listed, then one keyed row per task. Each row goes through PlannerItemContent, which
 * calls PlannerTaskItemContent and invokes the lambda it returns with the item scope and index.
 * The caller owns every state object; code here only reads or assigns their value.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Each call makes a new state object, so a caller must keep one instance and pass that same one to
 * the setters, or updates are lost.
 */
fun allFilterState() = mutableStateOf("Все")

private fun selectedFilter(state: MutableState<String>) = state.value

fun searchState() = mutableStateOf("")

private fun searchValue(state: MutableState<String>) = state.value

private fun setSearch(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setFilter(state: MutableState<String>, filter: String) {
    state.value = filter
}

private fun isDialogShown(state: MutableState<Boolean>) = state.value

/**
 * The Boolean from popBackStack is dropped, so an empty back stack passes silently.
 */
fun popBack(controller: NavHostController) {
    controller.popBackStack()
}

/**
 * Assigning the value makes any composable reading this state recompose with the new text.
 */
fun onSearchChanged(state: MutableState<String>, text: String) {
    setSearch(state, text)
}

@Composable
fun SuggestionText(text: String) {
    Text(text)
}
/**
 * The filter comes before the state here, the reverse of onSearchChanged's argument order.
 */
fun onFilterSelected(filter: String, state: MutableState<String>) {
    setFilter(state, filter)
}
fun LazyListScope.plannerItems(
    list: List<PlannerTask>,
    dialogShown: MutableState<Boolean>,
    allTasks: List<PlannerTask>,
    scope: CoroutineScope,
    controller: NavHostController,
    date: String,
    busy: MutableState<Boolean>,
    tasks: MutableState<List<PlannerTask>>,
    error: MutableState<String?>,
    deleting: MutableState<PlannerTask?>,
) {
    // The empty card appears only when the filtered list has no rows and isDialogShown(dialogShown)
    // is false, so it is never shown alongside the dialog.
    if (list.isEmpty() && !isDialogShown(dialogShown)) {
        item { EmptyCardItem(allTasks) }
    }
    // Keys come from taskKey, so a row's state follows its task when the list reorders; Compose
    // rejects duplicate keys.
    items(count = list.size, key = { taskKey(list[it]) }) { index ->
        PlannerItemContent(
            list = list,
            scope = scope,
            controller = controller,
            date = date,
            busy = busy,
            tasks = tasks,
            error = error,
            deleting = deleting,
            index = index
        )
    }
}

// One task row: the planner's task item with busy flag, list, error and pending deletion.
@Composable
private fun LazyItemScope.PlannerItemContent(
    list: List<PlannerTask>,
    scope: CoroutineScope,
    controller: NavHostController,
    date: String,
    busy: MutableState<Boolean>,
    tasks: MutableState<List<PlannerTask>>,
    error: MutableState<String?>,
    deleting: MutableState<PlannerTask?>,
    index: Int,
) = PlannerTaskItemContent(list, scope, controller, date, busy, tasks, error, deleting)(this, index)

@Composable
fun LazyItemScope.EmptyCardItem(allTasks: List<PlannerTask>) {
    // The card fills the row width so the empty message lines up with task cards.
    Card(modifier = Modifier.fillMaxWidth()) {
        EmptyCardContent(allTasks)
    }
}

@Composable
fun ColumnScope.EmptyCardContent(allTasks: List<PlannerTask>) {
    Column(Modifier.padding(24.dp)) {
        // The title tells two cases apart: allTasks empty means the day has no tasks at all,
        // otherwise tasks exist but none are in the filtered list.
        Text(
            text = if (allTasks.isEmpty()) "День открыт для новых планов" else "Здесь пока нет задач",
            style = MaterialTheme.typography.titleMedium
        )
        Text("Добавьте встречу, звонок или личную задачу", color = fenbevanTextSecondary)
    }
}

fun taskKey(task: PlannerTask): Any = task.id
/**
 * The date goes into the route as given, followed by a fixed 0 segment.
 */
fun openEdit(controller: NavHostController, date: String) { controller.navigate("edit/$date/0") }
