package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.FenbevanBalances

import java.util.concurrent.CancellationException

/**
 * Loads the partner balances into [balances].
 */
suspend fun loadBalances(
  balances: MutableState<FenbevanBalances?>,
  pointsError: MutableState<Boolean>,
) {
  try {
    val b = RetrofitClient.apiService.fenbevanBalances()
    balances.value = b
  } catch (e: CancellationException) {
    // Rethrown so cancellation is never reported as a points error.
    throw e
  } catch (e: Exception) {
    pointsError.value = true
    // On failure clear the balances so no stale value stays on screen.
    balances.value = null
  }
}
