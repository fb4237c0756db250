/*
 * Holds the planner calendar's month stepping, day navigation and task summary card. The month
 * shown is kept as an integer offset in a shared MutableState, which the stepping helpers move by
 * one and openToday resets to 0. Opening a date navigates to a "day/" route.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.fenbevan.partner.data.model.PlannerTask

// Steps the shown month back by one.
private fun showPreviousMonth(monthOffset: MutableState<Int>) {
    // No lower bound is kept, so the offset can grow negative without limit.
    monthOffset.value = monthOffset.value - 1
}

// Steps the shown month forward by one.
private fun showNextMonth(monthOffset: MutableState<Int>) {
    monthOffset.value = monthOffset.value + 1
}

internal fun openDay(navController: NavHostController, year: Int, month: Int, day: Int) {
    // Year, month and day go to plannerDate as given, with no range check here.
    navController.navigate("day/" + plannerDate(year, month, day))
}

// Returns the calendar to the current month and opens the given date.
private fun openToday(navController: NavHostController, today: String, monthOffset: MutableState<Int>) {
    // 0 is the current month, so this undoes any stepping before the day opens.
    monthOffset.value = 0
    navController.navigate("day/$today")
}

// Card content that summarises the month's planner tasks.
@Composable
private fun ColumnScope.PlannerCardContent(
    tasksState: MutableState<List<PlannerTask>>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "В этом месяце",
            style = MaterialTheme.typography.titleMedium
        )

        // Tasks with isDone other than 0 or 1 are counted in neither total; for isDone values [0,
        // 1, 1] the line reads 1 planned and 2 done.
        val plannedTaskCount = tasksState.value.count { it.isDone == 0 }
        val doneTaskCount = tasksState.value.count { it.isDone == 1 }
        Text(
            text = "$plannedTaskCount запланировано · $doneTaskCount выполнено"
        )

        Text(
            text = "Нажмите на дату, чтобы открыть план дня",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
