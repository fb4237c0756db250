package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.FenbevanProfile

import java.util.concurrent.CancellationException

/** Loads the partner profile; rethrows CancellationException so cancellation propagates. */
suspend fun loadProfile(
  profile: MutableState<FenbevanProfile?>,
  profileError: MutableState<Boolean>,
) {
  try {
    val p = RetrofitClient.apiService.fenbevanProfile()
    profile.value = p
  } catch (e: CancellationException) {
    // Rethrown so cancellation still ends the coroutine; otherwise the generic catch below would
    // swallow it and set the error flag.
    throw e
  } catch (e: Exception) {
    profileError.value = true
    // On failure clear the profile so no stale value stays on screen.
    profile.value = null
  }
}
