/*
 * Builds the composable content for the month planner destination from values the caller computes.
 * The arrow buttons only change the shared monthOffset state. This code reads year, month and
 * displayedMonth exactly as passed and never derives them from the offset, so the caller must
 * recompute them. Clicking a day in the grid hands year, month and day to openDay, and the add
 * button passes the current offset to the add-task route.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.ui.theme.FenbevanTextSecondary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

// Content of the month-planner destination: header, month switcher, weekday row,
// calendar grid, task card and the add button.
internal fun plannerMonthDestination(
    year: Int,
    month: Int,
    today: Calendar,
    navController: NavHostController,
    monthOffset: MutableState<Int>,
    addTaskRoute: String,
    displayedMonth: Calendar,
    tasks: MutableState<List<PlannerTask>>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Планнер", style = MaterialTheme.typography.headlineLarge)
        Text("Встречи, звонки и следующие шаги", color = FenbevanTextSecondary)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is no lower or upper bound, so the offset can go any number of months away
            // from the current month, which is offset zero.
            IconButton(onClick = { monthOffset.value = monthOffset.value - 1 }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            // The "LLLL" pattern gives the standalone month name, which the Russian locale writes
            // in lowercase, so replaceFirstChar capitalises only its first letter. Locale.ROOT
            // keeps that uppercase step independent of the device locale.
            Text(
                SimpleDateFormat("LLLL yyyy", plannerLocale)
                    .apply { timeZone = plannerZone }
                    .format(displayedMonth.time)
                    .replaceFirstChar { it.uppercase(Locale.ROOT) },
                style = MaterialTheme.typography.titleLarge,
            )
            IconButton(onClick = { monthOffset.value = monthOffset.value + 1 }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }

        Row(modifier = Modifier.fillMaxWidth()) {
            // The labels start on Monday, and each one takes weight(1f), so the seven labels share
            // the row width equally.
            for (label in listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")) {
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    color = FenbevanTextSecondary,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Today's date is highlighted only while the current month is shown.
        val selectedDay = if (monthOffset.value == 0) today.get(Calendar.DAY_OF_MONTH) else -1
        // Outside the current month selectedDay is -1. The grid gets the whole task list, and its
        // day click goes straight to openDay with the displayed year and month.
        CalendarGrid(
            year,
            month,
            selectedDay,
            tasks.value,
            { day -> openDay(navController, year, month, day) },
        )

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Задачи", style = MaterialTheme.typography.titleMedium)
                // This shows the size of the whole list passed in; this code does not filter it by
                // the displayed month.
                Text("${tasks.value.size}", color = FenbevanTextSecondary)
            }
        }

        // The offset goes into the route as a query parameter, so an offset of -1 gives
        // "$addTaskRoute?monthOffset=-1".
        FilledTonalButton(
            onClick = { navController.navigate("$addTaskRoute?monthOffset=${monthOffset.value}") },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Добавить задачу")
        }
    }
}

/**
 * The Russian locale supplies the month names used in the header.
 */
private val plannerLocale = Locale.forLanguageTag("ru")
/**
 * Because the zone is fixed, the header formats displayedMonth's instant in this zone whatever the
 * device's own zone is.
 */
private val plannerZone: TimeZone = TimeZone.getTimeZone("Asia/Irkutsk")
