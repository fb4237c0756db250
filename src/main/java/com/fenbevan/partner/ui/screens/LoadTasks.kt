package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.PlannerTask

import java.util.concurrent.CancellationException

/**
 * Loads planner tasks for [today]; tasksError is only ever set here, never cleared.
 */
suspend fun loadTasks(
  today: String?,
  tasks: MutableState<List<PlannerTask>?>,
  tasksError: MutableState<Boolean>,
) {
  try {
    // A missing day fails inside the try and is reported as a task load error.
    val response = RetrofitClient.apiService.getTasksByDay(today!!)
    tasks.value = response.items
  } catch (e: CancellationException) {
    // Rethrown so cancellation never counts as a load error.
    throw e
  } catch (e: Exception) {
    tasksError.value = true
    // On failure clear the list so no stale tasks stay on screen.
    tasks.value = null
  }
}
