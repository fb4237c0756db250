/*
 * Asks the server to mark arrivals as seen. On success it increments revision, for example from 3
 * to 4, so observers see a change. On failure it stores a friendlyError message, and it clears
 * marking on every exit.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.ui.components.friendlyError

import java.util.concurrent.CancellationException

/** Marks new arrivals as seen on the server and bumps the revision on success. */
suspend fun markArrivalsSeen(
    revision: MutableIntState,
    error: MutableState<String?>,
    marking: MutableState<Boolean>,
) {
    try {
        RetrofitClient.apiService.markArrivalsSeen()
        revision.intValue = revision.intValue + 1
    } catch (c: CancellationException) { throw c } catch (e: Exception) {
        error.value = friendlyError(e)
    } finally {
        marking.value = false
    }
}
