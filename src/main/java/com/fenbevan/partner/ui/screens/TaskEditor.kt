/*
 * Shows a Compose form that either creates a planner task for the given date or edits the passed
 * one. The form fields live in saveable states keyed by date and task id, so they survive
 * recreation but are rebuilt when a different task is opened. The Save button hands the state
 * holders themselves to saveTaskEdits, and the contact picker result goes through loadContact in
 * the same way. Both the on-screen back button and the system back gesture go through closeEditor,
 * which asks for confirmation when the fields differ from the task. While a save is running, every
 * input is disabled and back is ignored.
 */
package com.fenbevan.partner.ui.screens

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.ui.theme.FenbevanGreenLight
import com.fenbevan.partner.ui.theme.FenbevanTextSecondary
import kotlinx.coroutines.launch

@Composable
internal fun TaskEditor(date: String, task: PlannerTask?, onBack: () -> Unit, onSaved: () -> Unit) {
    // A new task always uses id 0, so its key is the date followed by "/0", and a task with id 7
    // gets the date followed by "/7". When the key changes, every rememberSaveable below drops its
    // value and starts again from the task.
    val key = "$date/${task?.id ?: 0}"
    val titleState = rememberSaveable(key) { mutableStateOf(task?.title.orEmpty()) }
    var title by titleState
    val descriptionState = rememberSaveable(key) { mutableStateOf(task?.description.orEmpty()) }
    var description by descriptionState
    // taskTime is split as seconds of the day: 34200 gives 34200 / 3600 = hour 9. A new task
    // starts at 9.
    val hourState = rememberSaveable(key) { mutableIntStateOf(task?.let { it.taskTime.toInt() / 3_600 } ?: 9) }
    var hour by hourState
    // The seconds left after whole hours become minutes: 34200 % 3600 = 1800, and 1800 / 60 =
    // minute 30, so the time reads 09:30. A new task starts at minute 0.
    val minuteState = rememberSaveable(key) { mutableIntStateOf(task?.let { it.taskTime.toInt() % 3_600 / 60 } ?: 0) }
    var minute by minuteState
    val contactNameState = rememberSaveable(key) { mutableStateOf(task?.contactName.orEmpty()) }
    var contactName by contactNameState
    val contactPhoneState = rememberSaveable(key) { mutableStateOf(task?.contactPhone.orEmpty()) }
    var contactPhone by contactPhoneState
    // The reminder flags are stored as Int, and only the value 1 counts as on. With no task,
    // task?.reminder1h == 1 is false, so a new task starts with every reminder off.
    val reminder60State = rememberSaveable(key) { mutableStateOf(task?.reminder1h == 1) }
    var reminder60 by reminder60State
    val reminder30State = rememberSaveable(key) { mutableStateOf(task?.reminder30m == 1) }
    var reminder30 by reminder30State
    val reminder5State = rememberSaveable(key) { mutableStateOf(task?.reminder5m == 1) }
    var reminder5 by reminder5State
    val taskIdState = rememberSaveable(key) { mutableStateOf(task?.id) }
    // saving and message use plain remember, unlike the form fields, so they start over as false
    // and null after a configuration change.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    var showDiscardDialog by remember { mutableStateOf(false) }
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is recomputed on every recomposition and uses the same defaults as the initial values,
    // so an untouched new task compares equal. Reminders are checked separately in closeEditor.
    val hasChanges =
        title != task?.title.orEmpty() ||
            description != task?.description.orEmpty() ||
            contactName != task?.contactName.orEmpty() ||
            contactPhone != task?.contactPhone.orEmpty() ||
            hour != (task?.let { it.taskTime.toInt() / 3_600 } ?: 9) ||
            minute != (task?.let { it.taskTime.toInt() % 3_600 / 60 } ?: 0)
    // Перед выходом с несохранёнными правками спрашиваем подтверждение.
    fun closeEditor() {
        // During a save, back neither shows the dialog nor leaves the screen.
        if (saving) return
        val remindersChanged = reminder60 != (task?.reminder1h == 1) ||
            reminder30 != (task?.reminder30m == 1) ||
            reminder5 != (task?.reminder5m == 1)
        if (hasChanges || remindersChanged) showDiscardDialog = true else onBack()
    }
    // This sends the system back gesture through the same unsaved-changes check as the "Назад"
    // button.
    BackHandler(onBack = ::closeEditor)
    val contactPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scope.launch {
            // A cancelled picker returns no contact row to read.
            val uri = result.data?.data
            // A cancelled picker leaves result.data null, which also makes the uri null.
            if (uri == null) {
                // Пользователь отменил выбор или Android не вернул read-only контакт.
                message = "Контакт не выбран."
            } else {
                // Показываем только поля выбранного контакта. Сам телефон сохраняется ниже
                // только после нажатия основной кнопки «Сохранить задачу».
                message = "Контакт выбран. Нажмите «Сохранить задачу», чтобы сохранить его в базу данных."
                // The success text is set before this call, so anything loadContact writes to
                // messageState comes later and replaces it.
                loadContact(context, uri, contactNameState, contactPhoneState, messageState)
            }
        }
    }
    // imePadding together with verticalScroll keeps the lower fields and the Save button reachable
    // while the keyboard is open.
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The date is split on hyphens and the parts are reversed, so a year-month-day value such
        // as a-b-c is shown as c.b.a.
        TextButton(::closeEditor, enabled = !saving) { Text("Назад") }; Text(if (task == null) "Новая задача" else "Редактирование", style = MaterialTheme.typography.headlineLarge); Text(date.split("-").reversed().joinToString("."), color = FenbevanTextSecondary)
        // The quick chips appear only for new tasks. Tapping one replaces the whole title with the
        // chip label.
        if (task == null) {
            val quick = listOf("Сегодня", "Завтра", "+3 дня", "Неделя")
            @OptIn(ExperimentalLayoutApi::class) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { quick.forEach { AssistChip(onClick = { title = it }, label = { Text(it) }, enabled = !saving) } }
        }
        // A blank title only shows this hint. The Save button's enabled state depends on saving
        // alone.
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Название") }, supportingText = { if (title.isBlank()) Text("Обязательное поле") }, singleLine = true)
        // A fresh 24-hour dialog is built on each click. It opens at the current hour and minute,
        // and its callback writes both values.
        FilledTonalButton({ TimePickerDialog(context, { _, pickedHour, pickedMinute -> hour = pickedHour; minute = pickedMinute }, hour, minute, true).show() }, Modifier.fillMaxWidth(), enabled = !saving) { Text("Время: %02d:%02d".format(hour, minute)) }
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Описание") }, minLines = 3)
        Text("Напомнить о задаче", style = MaterialTheme.typography.titleMedium)
        ReminderSwitch("За 1 час", reminder60, !saving) { reminder60 = it }
        ReminderSwitch("За 30 минут", reminder30, !saving) { reminder30 = it }
        ReminderSwitch("За 5 минут", reminder5, !saving) { reminder5 = it }
        // The text turns green when at least one of the three reminders is on. Otherwise it uses
        // the error color.
        Text(if (reminder60 || reminder30 || reminder5) "Напоминания включены — сохраните задачу" else "Напоминания выключены — push по этой задаче не придёт", color = if (reminder60 || reminder30 || reminder5) FenbevanGreenLight else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        Text("Разрешите уведомления Fenbevan в настройках телефона. Для push требуется интернет; время задач — Иркутск.", color = FenbevanTextSecondary, style = MaterialTheme.typography.bodySmall)
        Text("Контакт", style = MaterialTheme.typography.titleLarge)
        // ACTION_PICK можно запустить без CONTACTS, но Android вернёт только одну
        // выбранную запись в read-only режиме.
        OutlinedButton({ message = null; contactPicker.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) }, Modifier.fillMaxWidth(), enabled = !saving) { Text("Выбрать контакт") }
        // Name and phone can also be typed by hand. A later pick may overwrite them through
        // loadContact.
        OutlinedTextField(contactName, { contactName = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Имя") }, singleLine = true)
        OutlinedTextField(contactPhone, { contactPhone = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Телефон") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
        // The clear button appears only while either field has text, and it empties both fields.
        if (contactName.isNotEmpty() || contactPhone.isNotEmpty()) TextButton({ contactName = ""; contactPhone = "" }, enabled = !saving) { Text("Очистить") }
        Text("В задаче сохранится только выбранный контакт. Остальная телефонная книга не передаётся.", color = FenbevanTextSecondary, style = MaterialTheme.typography.bodySmall)
        // Every message uses the error color, including the hint shown after a contact is picked.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // saveTaskEdits trims the text fields, creates or updates the task and re-enables the form
        // whether the save succeeds or fails.
        Button({ saving = true; message = null; scope.launch { saveTaskEdits(date, onSaved, titleState, descriptionState, hourState, minuteState, contactNameState, contactPhoneState, reminder60State, reminder30State, reminder5State, taskIdState, messageState, savingState) } }, Modifier.fillMaxWidth().height(54.dp), enabled = !saving) { Text(if (saving) "Сохранение…" else "Сохранить задачу") }
    }
    // Only "Выйти" calls onBack. Dismissing the dialog or pressing "Остаться" just hides it and
    // keeps the edits.
    if (showDiscardDialog) AlertDialog({ showDiscardDialog = false }, { TextButton({ showDiscardDialog = false; onBack() }) { Text("Выйти") } }, dismissButton = { TextButton({ showDiscardDialog = false }) { Text("Остаться") } }, title = { Text("Несохранённые изменения") }, text = { Text("Выйти без сохранения?") })
}
