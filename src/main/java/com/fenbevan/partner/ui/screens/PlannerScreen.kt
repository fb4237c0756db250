/*
 * Hosts the planner: a month calendar and day views under one NavHost, which share task, error,
 * refresh and reload state passed to plannerRoutes as MutableState holders. The displayed month is
 * stored as an offset from the current month in the Irkutsk zone. An incoming openDate sets it,
 * the date of the day route on screen sets it, and it is also handed to the routes. Whenever the
 * resolved year, month or reload key changes, that month's tasks are fetched from the API. A
 * failed fetch becomes an error banner drawn by errorRow.
 */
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
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import androidx.navigation.compose.rememberNavController

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.ui.theme.FenbevanBackground

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

private val plannerZone: TimeZone = TimeZone.getTimeZone("Asia/Irkutsk")

@Composable
fun PlannerScreen(openDate: String? = null) {
    val navController = rememberNavController()
    // Saveable, so the chosen month survives configuration changes; 0 is the current month and -1
    // the previous one.
    val monthOffsetState = rememberSaveable { mutableStateOf(0) }
    var monthOffset by monthOffsetState
    // Incrementing this key reruns the month load below even when the year and month stay the
    // same.
    val reloadKeyState = remember { mutableIntStateOf(0) }
    var reloadKey by reloadKeyState
    val tasksState = remember { mutableStateOf<List<PlannerTask>>(emptyList()) }
    var tasks by tasksState
    var loading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    val scope = rememberCoroutineScope()

    // Pinned to the first day of the shown month and rebuilt only when monthOffset changes.
    val monthCal = remember(monthOffset) {
        Calendar.getInstance(plannerZone).apply {
            set(Calendar.DAY_OF_MONTH, 1)
            add(Calendar.MONTH, monthOffset)
        }
    }
    val year = monthCal.get(Calendar.YEAR)
    val month = monthCal.get(Calendar.MONTH)
    // Read again on every recomposition; todayDate turns the zero-based month into ISO form, so
    // month index 0 becomes 01.
    val today = Calendar.getInstance(plannerZone)
    val todayDate = plannerDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))

    LaunchedEffect(openDate) {
        if (openDate != null) {
            // Strict parsing in the planner zone; an unparsable openDate becomes null through
            // runCatching and is ignored.
            val parsed = runCatching {
                SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
                    isLenient = false; timeZone = plannerZone
                }.parse(openDate)
            }.getOrNull()
            if (parsed != null) {
                // For example, a target in month index 2 of next year, with today in month index
                // 10, gives 1*12 + 2 - 10 = 4.
                val target = Calendar.getInstance(plannerZone).apply { time = parsed }
                // Month offset between today and the opened date
                monthOffset = (target.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12 +
                        target.get(Calendar.MONTH) - today.get(Calendar.MONTH)
                // launchSingleTop keeps a second copy of the same day route from stacking on top
                // of the first.
                navController.navigate("day/$openDate") { launchSingleTop = true }
            }
        }
    }

    // The loaded month follows the day on screen, so stepping across a month boundary loads that month.
    val shownDate = navController.currentBackStackEntryAsState().value?.arguments?.getString("date")
    // shownDate is null on the calendar route, so the effect returns there without changing the
    // offset.
    LaunchedEffect(shownDate) {
        val shown = shownDate?.split("-")?.map { it.toInt() } ?: return@LaunchedEffect
        // The route's month is one-based, hence the - 1; route month 07 with today at month index
        // 4 in the same year gives offset 2.
        monthOffset = (shown[0] - today.get(Calendar.YEAR)) * 12 + shown[1] - 1 - today.get(Calendar.MONTH)
    }

    // Keyed on year, month and reloadKey, so a month change cancels any load in flight and starts
    // a new one.
    LaunchedEffect(year, month, reloadKey) {
        loading = true
        error = null
        // Clearing first keeps the previous month's tasks from showing under the new month while
        // it loads.
        tasks = emptyList()
        try {
            val r = RetrofitClient.apiService.getTasksByMonth(year, month + 1)
            tasks = r.items
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = taskError(e)
        } finally {
            // Clears the loading flag on success, failure and cancellation alike.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().background(FenbevanBackground)) {
        error?.let {
            Surface(color = MaterialTheme.colorScheme.errorContainer) {
                // errorRow gets the reload and refresh holders rather than their values, so it can
                // write to them.
                errorRow(it, reloadKeyState, refreshingState)
            }
        }
        // Two separate flags: loading belongs to the month fetch, and refreshing is held in a
        // state that errorRow and the routes receive.
        if (loading || refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        // weight(1f) gives the NavHost whatever height is left below the error banner and the
        // progress bar.
        // Adding tasks stays open on every day view.
        val dayClosed = remember { mutableStateOf(false) }
        NavHost(navController, startDestination = "calendar", modifier = Modifier.weight(1f)) {
            // The routes get the state holders themselves, so their writes recompose this screen,
            // and reloadKey or monthOffset changes can restart the load.
            plannerRoutes(
                year, month, today, navController, monthOffsetState, todayDate, monthCal, tasksState, scope,
                dayClosed, dayClosed, errorState, refreshingState, reloadKeyState,
            )
        }
    }
}
