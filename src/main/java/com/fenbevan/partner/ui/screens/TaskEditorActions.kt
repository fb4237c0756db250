/*
 * Holds the task editor's save logic and the small buttons and switch row that surround it, with
 * all state passed in as Compose MutableState holders owned by the caller. A save first checks the
 * field lengths on the calling thread, then raises the saving flag, clears the error and launches
 * a coroutine that builds the request map from the same holders. The coroutine picks create or
 * update, calls onSaved on success, stores an error message on failure and always lowers the
 * saving flag. The save button content reads that flag, and the cancel and dismiss buttons only
 * clear the dialog flag.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.data.api.RetrofitClient
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the field lengths, then starts saving the task in the background.
fun taskEditorSave(scope: CoroutineScope, titleState: MutableState<String>, descriptionState: MutableState<String>, phoneState: MutableState<String>, savingState: MutableState<Boolean>, errorState: MutableState<String?>, taskId: String?, onSaved: () -> Unit, attachmentsState: MutableState<String>, hourState: MutableIntState, minuteState: MutableIntState, dateState: MutableState<String>, priorityState: MutableState<String>, reminderState: MutableState<String>, repeatState: MutableState<String>) {
    // The title must have a non-blank character and its trimmed length must be at most 255; the
    // description is measured untrimmed against 255 and the phone against 50. A title of only
    // spaces fails here, and no request is sent.
    if (taskTitle(titleState).isNotBlank() && taskTitle(titleState).trim().length <= 255 && taskDescription(descriptionState).length <= 255 && taskPhone(phoneState).length <= 50) {
        // The flag is raised before launching so the button shows the spinner at once, and the
        // finally block in the coroutine lowers it again.
        setTaskSaving(savingState, true)
        setTaskError(errorState, null)
        scope.launch { taskSaveCoroutine(taskId, onSaved, titleState, attachmentsState, hourState, minuteState, descriptionState, phoneState, dateState, priorityState, reminderState, repeatState, errorState, savingState) }
    } else {
        setTaskError(errorState, "Проверьте поля: название и имя — до 255 символов, телефон — до 50.")
    }
}

private fun taskTitle(state: MutableState<String>) = state.value

private fun taskDescription(state: MutableState<String>) = state.value

private fun taskPhone(state: MutableState<String>) = state.value

private fun isTaskSaving(state: MutableState<Boolean>) = state.value

private fun setTaskSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

private fun setTaskError(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun setTaskDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

// Creates the task, or updates it when the editor holds an id, then reports success.
private suspend fun taskSaveCoroutine(taskId: String?, onSaved: () -> Unit, titleState: MutableState<String>, attachmentsState: MutableState<String>, hourState: MutableIntState, minuteState: MutableIntState, descriptionState: MutableState<String>, phoneState: MutableState<String>, dateState: MutableState<String>, priorityState: MutableState<String>, reminderState: MutableState<String>, repeatState: MutableState<String>, errorState: MutableState<String?>, savingState: MutableState<Boolean>) {
    try {
        val body = mapOf(
            "title" to taskTitle(titleState).trim(),
            "description" to taskDescription(descriptionState),
            "task_date" to dateState.value,
            "task_time" to "%02d:%02d:00".format(Locale.ROOT, hourState.intValue, minuteState.intValue),
            "contact_phone" to taskPhone(phoneState),
            "attachments" to attachmentsState.value,
            "priority" to priorityState.value,
            "reminder" to reminderState.value,
            "repeat" to repeatState.value,
        )
        // A null or non-numeric id, such as "abc", gives null, so the task is created rather than
        // updated.
        val id = taskId?.toIntOrNull()
        // The response is not read, so any call that completes without throwing counts as success
        // and reaches onSaved.
        if (id != null) RetrofitClient.apiService.updateTask(id, body) else RetrofitClient.apiService.createTask(body)
        onSaved()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops and is not shown to the user as a
        // save error.
        throw e
    } catch (e: Exception) {
        setTaskError(errorState, taskError(e))
    } finally {
        // This also runs on cancellation and on success, so the spinner never stays on after the
        // call ends.
        setTaskSaving(savingState, false)
    }
}

@Composable
fun RowScope.taskEditorSaveButtonContent(savingState: MutableState<Boolean>) {
    // While the flag is true the label is swapped for a 24 dp spinner.
    if (isTaskSaving(savingState)) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
    } else {
        Text("Сохранить задачу")
    }
}

fun taskEditorClose(dialogState: MutableState<Boolean>) {
    setTaskDialogOpen(dialogState, false)
}

@Composable
fun taskEditorCancelButton(onCancel: () -> Unit, dialogState: MutableState<Boolean>) {
    // The dialog flag is cleared before onCancel runs, so the callback sees the dialog already
    // closed.
    TextButton(onClick = { setTaskDialogOpen(dialogState, false); onCancel() }, content = { Text("Отмена") })
}

@Composable
fun taskEditorDismissButton(dialogState: MutableState<Boolean>) {
    TextButton(onClick = { setTaskDialogOpen(dialogState, false) }, content = { Text("Закрыть") })
}

@Composable
internal fun ReminderSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onChange(!checked) }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label)
        // The switch reports its new value through the same onChange, so the row and the switch
        // lead to one callback.
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}
