/*
 * Sends the chosen push setting to the server and, only when that call succeeds, writes it into
 * the shown settings. A failure sets a message instead, and the changing flag is cleared in every
 * case.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.ApiService
import com.fenbevan.partner.data.model.CoachPreferences
import com.fenbevan.partner.data.model.CoachSettings
import java.util.concurrent.CancellationException

private suspend fun changeCoachPreferences(
    api: ApiService,
    value: Boolean,
    prefs: CoachSettings,
    settings: MutableState<CoachSettings>,
    error: MutableState<String>,
    changing: MutableState<Boolean>
) {
    try {
        api.coachPreferences(CoachPreferences(value))
        settings.value = prefs.copy(push_enabled = value)
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being reported as a failed
        // change.
        throw cause
    } catch (_: Exception) {
        error.value = "Не удалось изменить уведомления"
    } finally {
        changing.value = false
    }
}
