/*
 * Draws one task card per lazy-list index and routes its toggle, delete and edit actions into
 * shared screen state, a coroutine scope and navigation.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.fenbevan.partner.data.model.PlannerTask

import kotlinx.coroutines.CoroutineScope

class PlannerTaskItemContent(
    private val items: List<PlannerTask>,
    private val coroutineScope: CoroutineScope,
    private val nav: NavHostController,
    private val date: String,
    private val busy: MutableState<Boolean>,
    private val tasks: MutableState<List<PlannerTask>>,
    private val error: MutableState<String?>,
    private val deleting: MutableState<PlannerTask?>
) {
    /**
     * Called per row index, which must lie within items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // Delete only records the task in deleting and is ignored while busy; edit opens the route
        // edit/<date>/<id>.
        TaskCard(
            task = task,
            onToggleDone = { toggle(coroutineScope, busy, tasks, error, task) },
            onDelete = { if (!busy.value) deleting.value = task },
            onEdit = { nav.navigate("edit/$date/${task.id}") },
            enabled = !busy.value
        )
    }
}
