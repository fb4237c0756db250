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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the field lengths, then starts saving the task in the background.
fun taskEditorSave(scope: CoroutineScope, titleState: MutableState<String>, descriptionState: MutableState<String>, phoneState: MutableState<String>, savingState: MutableState<Boolean>, errorState: MutableState<String>, taskId: String?, onSaved: () -> Unit, attachmentsState: MutableState<String>, hourState: MutableIntState, minuteState: MutableIntState, dateState: MutableState<String>, priorityState: MutableState<String>, reminderState: MutableState<String>, repeatState: MutableState<String>) {
    // Title must be non-blank and at most 255 characters after trimming; description is limited to
    // 255 and phone to 50 untrimmed. If any check fails, nothing is launched and only the error is
    // set.
    if (taskTitle(titleState).isNotBlank() && taskTitle(titleState).trim().length <= 255 && taskDescription(descriptionState).length <= 255 && taskPhone(phoneState).length <= 50) {
        // The saving flag is set and the old error cleared before launching, so the button shows
        // the spinner at once.
        setTaskSaving(savingState, true)
        setTaskError(errorState, null)
        // Runs in the caller's scope, so the save is cancelled together with that scope.
        scope.launch { taskSaveCoroutine(taskId, onSaved, titleState, attachmentsState, hourState, minuteState, descriptionState, phoneState, dateState, priorityState, reminderState, repeatState, errorState, savingState) }
    } else {
        setTaskError(errorState, "Проверьте поля: название и имя — до 255 символов, телефон — до 50.")
    }
}

@Composable
fun RowScope.taskEditorSaveButtonContent(savingState: MutableState<Boolean>) {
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
    // Closes the dialog first, then runs the cancel callback.
    TextButton(onClick = { setTaskDialogOpen(dialogState, false); onCancel() }, content = { Text("Отмена") })
}

@Composable
fun taskEditorDismissButton(dialogState: MutableState<Boolean>) {
    // Unlike cancel, this only hides the dialog and calls no callback.
    TextButton(onClick = { setTaskDialogOpen(dialogState, false) }, content = { Text("Закрыть") })
}

@Composable
private fun ReminderSwitch(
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
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}
