package com.fenbevan.partner.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenbevan.partner.data.api.DollarRate
import com.fenbevan.partner.data.api.OrganizerRepository

import java.util.concurrent.CancellationException

/**
 * Loads the dollar rate. A non-cancellation failure raises the rate error flag and clears
 * the rate. Cancellation still propagates so callers can cancel.
 */
suspend fun loadRate(
  context: Context,
  rate: MutableState<DollarRate?>,
  rateError: MutableState<Boolean>,
) {
  try {
    // The rate is read through OrganizerRepository, which needs the Context.
    val d = OrganizerRepository.dollar(context)
    rate.value = d
  } catch (e: CancellationException) {
    // Must stay ahead of the generic catch, which would otherwise swallow cancellation.
    throw e
  } catch (e: Exception) {
    rateError.value = true
    // On failure clear the rate so no stale value stays on screen.
    rate.value = null
  }
}
