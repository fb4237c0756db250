/*
 * Sends the edited task fields from Compose state to the API, updating when an id is already saved
 * and creating otherwise. It then stores the returned id so later saves update rather than create.
 * Success goes through onSaved only when the server's three reminder flags agree with the chosen
 * toggles; otherwise, or on any failure, errorState gets a message. The finally block clears
 * savingState in every outcome, including cancellation.
 */
package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.api.RetrofitClient
import java.util.Locale
import java.util.concurrent.CancellationException

suspend fun saveTaskEdits(
    date: String,
    onSaved: () -> Unit,
    titleState: androidx.compose.runtime.MutableState<String>,
    descriptionState: androidx.compose.runtime.MutableState<String>,
    hourState: androidx.compose.runtime.MutableIntState,
    minuteState: androidx.compose.runtime.MutableIntState,
    contactState: androidx.compose.runtime.MutableState<String>,
    phoneState: androidx.compose.runtime.MutableState<String>,
    remind60State: androidx.compose.runtime.MutableState<Boolean>,
    remind30State: androidx.compose.runtime.MutableState<Boolean>,
    remind5State: androidx.compose.runtime.MutableState<Boolean>,
    savedTaskIdState: androidx.compose.runtime.MutableState<Int?>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    savingState: androidx.compose.runtime.MutableState<Boolean>
) {
    
    try {
        val body = mapOf(
            "title" to titleState.value.trim(),
            "description" to descriptionState.value.trim(),
            "task_date" to date,
            "task_time" to "%02d:%02d:00".format(Locale.ROOT, hourState.intValue, minuteState.intValue),
            "contact_name" to contactState.value.trim(),
            "contact_phone" to phoneState.value.trim(),
            "reminder_1h" to remind60State.value,
            "reminder_30m" to remind30State.value,
            "reminder_5m" to remind5State.value
        )
        val savedId = savedTaskIdState.value
        // Creates the task when there is no saved id yet or the update returned nothing
        val savedTask = if (savedId != null) {
            RetrofitClient.apiService.updateTask(savedId, body)
        } else {
            null
        } ?: RetrofitClient.apiService.createTask(body)
        savedTaskIdState.value = savedTask.id
        // Parsed as (reminder1h == 1) == toggle, so a server value of 1 matches an enabled toggle
        // and any other value matches a disabled one.
        val reminders1hMatched = savedTask.reminder1h == 1 == remind60State.value
        val reminders30mMatched = savedTask.reminder30m == 1 == remind30State.value
        val reminders5mMatched = savedTask.reminder5m == 1 == remind5State.value
        if (reminders1hMatched && reminders30mMatched && reminders5mMatched) {
            onSaved()
        } else {
            errorState.value = "Задача сохранена, но сервер не подтвердил выбранные напоминания. Повторите сохранение. Если ошибка повторяется, сообщите администратору."
        }
    } catch (error: CancellationException) {
        // Rethrown so a cancelled save is not shown as an error.
        throw error
    } catch (exception: Exception) {
        errorState.value = taskError(exception)
    } finally {
        savingState.value = false
    }
}
