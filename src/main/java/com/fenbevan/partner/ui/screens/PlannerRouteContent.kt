/*
 * Shows the planner's task screen for one navigation entry and saves edited tasks to the server.
 * The route reads a date and a task id from the entry, looks the id up in the shared task list,
 * and either opens TaskEditor or shows a notice with a back button. The save and cancel buttons
 * share the editing, saving, status and task-list states with their caller. A save closes the
 * dialog first, then writes the server's reply into the list, and resets saving whether it
 * succeeds or fails.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.data.api.RetrofitClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PlannerRouteContent(
    initialDate: String,
    navController: NavHostController,
    tasks: MutableState<List<PlannerTask>>,
    refreshCounter: MutableIntState,
    animatedVisibilityScope: AnimatedContentScope,
    entry: androidx.navigation.NavBackStackEntry,
) {
    // The date argument takes priority, and initialDate is used only when the entry has none.
    val taskDate = entry.arguments?.getString("date") ?: initialDate
    // A missing or non-numeric id becomes 0, so "abc" gives 0, and the editor then opens with any
    // listed task whose id is 0, or with null.
    val taskId = entry.arguments?.getString("id")?.toIntOrNull() ?: 0
    val requestedTask = tasks.value.firstOrNull { it.id == taskId }
    // A requested id that is not in the loaded list means the task is gone.
    if (taskId != 0 && requestedTask == null) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text("Задача недоступна. Вернитесь к списку и обновите его.")
            TextButton(onClick = { navController.popBackStack() }) { BackLabel() }
        }
    } else {
        TaskEditor(
            taskDate,
            requestedTask,
            { navController.popBackStack() },
            {
                // The shared counter is bumped before popping back, so the change is already in
                // place when the previous screen resumes.
                refreshCounter.intValue += 1
                navController.popBackStack()
            },
        )
    }
}

@Composable private fun BackLabel() = androidx.compose.material3.Text("Назад")

@Composable private fun SaveLabel() = androidx.compose.material3.Text("Сохранить")

@Composable private fun CloseLabel() = androidx.compose.material3.Text("Отмена")

@Composable private fun TaskTitle(task: PlannerTask) = androidx.compose.material3.Text(task.title)

private fun clearEditingTask(editingTask: MutableState<PlannerTask?>) {
    editingTask.value = null
}

// Closes the dialog, marks saving as started and saves the task in the background.
@Composable
private fun SaveButton(
    scope: CoroutineScope,
    task: PlannerTask,
    editingTask: MutableState<PlannerTask?>,
    saving: MutableState<Boolean>,
    tasks: MutableState<List<PlannerTask>>,
    status: MutableState<String?>,
) {
    // The dialog is cleared and saving is set before the launch, so the flag is already true when
    // the coroutine starts.
    TextButton(onClick = {
        clearEditingTask(editingTask)
        saving.value = true
        scope.launch { savePlannerTask(task, tasks, status, saving) }
    }) { SaveLabel() }
}

// Saves an edited task and puts the server's copy into the list; saving is always cleared.
private suspend fun savePlannerTask(
    task: PlannerTask,
    tasks: MutableState<List<PlannerTask>>,
    status: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val saved = RetrofitClient.apiService.updateTask(
            task.id,
            mapOf("title" to task.title, "description" to task.description, "task_date" to task.taskDate, "contact_name" to task.contactName, "contact_phone" to task.contactPhone),
        )
        // Entries are matched on the returned id, not the edited one, and the list is unchanged if
        // no entry matches.
        tasks.value = tasks.value.map { if (it.id == saved.id) saved else it }
        status.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown instead of being shown as an error, and the finally block still
        // clears saving.
        throw e
    } catch (e: Exception) {
        // On any other failure the list keeps its old contents and only the status message
        // changes.
        status.value = taskError(e)
    } finally {
        saving.value = false
    }
}

@Composable
private fun CancelButton(editingTask: MutableState<PlannerTask?>) {
    // Cancel closes the dialog only, and leaves saving, status and the list untouched.
    TextButton(onClick = { clearEditingTask(editingTask) }) { CloseLabel() }
}
