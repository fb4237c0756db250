/*
 * Registers the planner's three navigation destinations and provides the task toggle and error row
 * they share. The caller creates every state holder and passes it in, so all destinations read and
 * write the same task list, error message, busy flag and refresh counter. The busy flag allows
 * only one toggle at a time: toggle sets it before launching its request and clears it when the
 * request finishes, and the error row disables retry while it is set. Retry only increments the
 * refresh counter.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.PlannerTask
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun initialIntState(): MutableState<Int> = mutableStateOf(0)

private fun readInt(state: MutableState<Int>): Int = state.value

private fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun counterValue(state: MutableIntState): Int = state.intValue

private fun readTasks(state: MutableState<List<PlannerTask>>): List<PlannerTask> = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

private fun readTask(state: MutableState<PlannerTask>): PlannerTask = state.value

private fun setTasks(state: MutableState<List<PlannerTask>>, list: List<PlannerTask>) {
    state.value = list
}

private fun setError(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

// Flips the done flag of a task on the server and puts the returned task into the list.
internal fun toggle(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    tasks: MutableState<List<PlannerTask>>,
    error: MutableState<String?>,
    task: PlannerTask
) {
    // Returns at once while a toggle is running, so a second tap cannot send an overlapping
    // update.
    if (isBusy(busy)) return
    setBusy(busy, true)
    scope.launch {
        try {
            // Sends the opposite of the current flag: isDone 0 sends true, and any other value
            // sends false.
            val updated = RetrofitClient.apiService.updateTask(task.id, mapOf("is_done" to (task.isDone == 0)))
            // Replaces only the entry whose id matches the returned task. If no entry matches, the
            // list stays the same and nothing is added.
            setTasks(tasks, readTasks(tasks).map { if (it.id == updated.id) updated else it })
            setError(error, null)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled scope is not shown to the user as a
            // task error.
            throw e
        } catch (e: Exception) {
            // Any other failure is turned into a message by taskError, and the task list keeps its
            // previous contents.
            setError(error, taskError(e))
        } finally {
            // Clears the flag after success, failure or cancellation, so later toggles are never
            // blocked for good.
            setBusy(busy, false)
        }
    }
}

@Composable
internal fun errorRow(message: String, counter: MutableIntState, busy: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
        TextButton(
            onClick = { incrementCounter(counter) },
            enabled = isBusy(busy).not()
        ) {
            ComposableSingletons.retryButtonLabel(this)
        }
    }
}

private fun incrementCounter(state: MutableIntState) {
    // A counter at 3 becomes 4. Only the change in value matters, not the number itself.
    setCounter(state, counterValue(state) + 1)
}

internal fun NavGraphBuilder.plannerRoutes(
    year: Int,
    month: Int,
    calendar: Calendar,
    controller: NavHostController,
    monthOffset: MutableState<Int>,
    todayDate: String,
    displayedMonth: Calendar,
    tasks: MutableState<List<PlannerTask>>,
    scope: CoroutineScope,
    isDone: MutableState<Boolean>,
    isArchive: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    refreshCounter: MutableIntState
) {
    // The month view gets a ready-made route to the edit destination for today's date with id 0.
    composable("calendar", content = plannerMonthDestination(year, month, calendar, controller, monthOffset, "edit/$todayDate/0", displayedMonth, tasks))

    // The date in the path is read from entry by PlannerDayContent.
    composable("day/{date}") { entry ->
        PlannerDayContent(todayDate, tasks, controller, scope, isDone, isArchive, error, busy, entry)
    }

    // The edit screen gets the refresh counter and this graph builder along with the back-stack
    // entry that holds the date and id.
    composable("edit/{date}/{id}") { entry ->
        PlannerRouteContent(todayDate, controller, tasks, refreshCounter, this, entry)
    }
}
