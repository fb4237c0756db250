/*
 * Deletes a task remotely, then locally, reporting failures through error and clearing busy on
 * every exit.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.PlannerTask

import java.util.concurrent.CancellationException

suspend fun deleteTaskAndRefresh(
    task: PlannerTask,
    tasks: MutableState<List<PlannerTask>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        RetrofitClient.apiService.deleteTask(task.id)
        // Runs only after the delete call succeeds, so failures leave the list intact.
        tasks.value = tasks.value.filter { it.id != task.id }
        error.value = null
    } catch (exc: CancellationException) {
        // Rethrown first so that cancellation is not shown as an error.
        throw exc
    } catch (exc: Exception) {
        error.value = taskError(exc)
    } finally {
        busy.value = false
    }
}
