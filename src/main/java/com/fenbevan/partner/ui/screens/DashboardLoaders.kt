package com.fenbevan.partner.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenbevan.partner.data.api.DollarRate
import com.fenbevan.partner.data.model.FenbevanBalances
import com.fenbevan.partner.data.model.FenbevanProfile
import com.fenbevan.partner.data.model.PlannerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the four dashboard load coroutines concurrently on the caller's [CoroutineScope]
 * and returns the rate-fetch [Job]. Each loader has its own try/catch, so one failure does
 * not stop the others. Cancelling the scope cancels all loaders.
 */
fun CoroutineScope.launchDashboardLoaders(
  profile: MutableState<FenbevanProfile?>,
  profileError: MutableState<Boolean>,
  balances: MutableState<FenbevanBalances?>,
  pointsError: MutableState<Boolean>,
  today: String?,
  tasks: MutableState<List<PlannerTask>?>,
  tasksError: MutableState<Boolean>,
  context: Context,
  rate: MutableState<DollarRate?>,
  rateError: MutableState<Boolean>,
): Job {
  launch { loadProfile(profile, profileError) }
  launch { loadBalances(balances, pointsError) }
  // A null today still launches; loadTasks reports it as tasksError.
  launch { loadTasks(today, tasks, tasksError) }
  // Only the rate Job is returned, so callers can cancel or join the rate fetch alone; the other
  // loaders are reached only through the scope.
  return launch { loadRate(context, rate, rateError) }
}
