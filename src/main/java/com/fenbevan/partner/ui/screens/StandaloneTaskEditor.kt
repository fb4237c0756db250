/*
 * Presents a Compose screen for editing a planner task, seeding every field from the given
 * PlannerTask, or from blank defaults and a 09:00 time when it is null. Each field lives in
 * remembered state, and isDirty compares that state with the original task on every recomposition.
 * back() reads isDirty, so both the arrow and the system back gesture either leave through onBack
 * or raise the discard dialog. A contact can come from the system picker, whose result is read in
 * an IO coroutine and written into the same name and phone state that the manual fields edit.
 */
package com.fenbevan.partner.ui.screens

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.data.model.PlannerTask
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * FlowRow needs the experimental layout opt-in. Passing null opens a blank editor, and onBack runs
 * only after back() finds no differences or the user confirms the discard dialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TaskEditor(task: PlannerTask?, onBack: () -> Unit) {
    // remember has no keys, so it keeps the first seeds; passing a different task on a later
    // recomposition does not reset the fields.
    var title by remember { mutableStateOf(task?.title ?: "") }
    var description by remember { mutableStateOf(task?.description ?: "") }
    // taskTime is split as seconds since midnight: 34200 gives 34200 / 3600 = 9 hours, and the
    // minute seed gives 34200 % 3600 / 60 = 30 minutes.
    var hour by remember { mutableIntStateOf(if (task != null) task.taskTime.toInt() / 3600 else 9) }
    // Without a task the time starts at 09:00, which matches the 32400-second default that isDirty
    // compares against.
    var minute by remember { mutableIntStateOf(if (task != null) task.taskTime.toInt() % 3600 / 60 else 0) }
    // Контакт
    var contactName by remember { mutableStateOf(task?.contactName ?: "") }
    var contactPhone by remember { mutableStateOf(task?.contactPhone ?: "") }
    // Три напоминания
    var reminder1h by remember { mutableStateOf(task?.reminder1h == 1) }
    // Stored reminder flags are integers, and only the value 1 counts as on, so a null task or any
    // other value starts unchecked.
    var reminder30m by remember { mutableStateOf(task?.reminder30m == 1) }
    var reminder5m by remember { mutableStateOf(task?.reminder5m == 1) }
    // Задача сохранена (id != null после первого сохранения)
    val taskId by remember { mutableStateOf(task?.id) }
    // While true, back() ignores presses, and the text fields, title chips, time button and picker
    // button are disabled.
    var isBusy by remember { mutableStateOf(false) }
    // Ошибка выбора контакта
    var contactError by remember { mutableStateOf("") }
    // ─── Диалог "Отменить изменения?" ────────────────────────────────────────
    var showDiscardDialog by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // The scope is tied to this composition, so a contact lookup launched in it is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // ─── Проверка изменений ───────────────────────────────────────────────────
    // Пустое название — всегда "грязное" (новая задача ещё не сохранена).
    val isDirty = title.trim().isEmpty() ||
        title.trim() != (task?.title ?: "")
            || description.trim() != (task?.description ?: "")
            || hour != (task?.taskTime?.toInt() ?: 32400) / 3600
            || minute != ((task?.taskTime?.toInt() ?: 32400) % 3600) / 60
            || contactName.trim() != (task?.contactName ?: "")
            || contactPhone.trim() != (task?.contactPhone ?: "")
            || reminder1h != (task?.reminder1h == 1)
            || reminder30m != (task?.reminder30m == 1)
            || reminder5m != (task?.reminder5m == 1)

    // ─── Логика "Назад" с защитой ────────────────────────────────────────────
    fun back() {
        // While isBusy is true, nothing happens, so neither the arrow nor the system gesture can
        // leave the screen.
        if (!isBusy) {
            // Leaves only when isDirty is false, which needs a non-blank title whose trimmed form
            // equals the original, plus every other field equal to its seed. Trailing spaces added
            // to the title alone do not count as a change, but a new task with an empty title
            // always opens the dialog.
            if (!isDirty && reminder1h == (task?.reminder1h == 1)
                && reminder30m == (task?.reminder30m == 1)
                && reminder5m == (task?.reminder5m == 1)) {
                onBack()
                return
            }
            // Any remaining difference opens the confirmation dialog instead of leaving.
            showDiscardDialog = true
        }
    }

    // Системная кнопка / жест «назад» — тот же guard, что и на кнопке ↑
    BackHandler { back() }

    // Выбранный телефон контакта читается в корутине на Dispatchers.IO.
    val pickContact = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val uri = result.data?.data
        // A cancelled picker, or a result without a data URI, is ignored and leaves the current
        // contact untouched.
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            scope.launch {
                // The content resolver query runs off the main thread, and runCatching turns any
                // thrown error into null.
                val contact = withContext(Dispatchers.IO) {
                    runCatching {
                        // Only the first row is read. Null columns become empty strings, and an
                        // empty cursor or a null query result yields null.
                        context.contentResolver.query(
                            uri,
                            arrayOf(
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                            ),
                            null, null, null
                        )?.use { cursor ->
                            if (cursor.moveToFirst()) (cursor.getString(0) ?: "") to (cursor.getString(1) ?: "") else null
                        }
                    }.getOrNull()
                }
                // Back on the composition's dispatcher, a found contact overwrites both manual
                // fields and clears any earlier picker error; a failed lookup changes nothing and
                // shows no message.
                if (contact != null) {
                    contactName = contact.first
                    contactPhone = contact.second
                    contactError = ""
                }
            }
        }
    }

    // Tapping outside or pressing back only hides the dialog; the single confirm button hides it
    // and calls onBack, leaving the edits behind.
    if (showDiscardDialog) AlertDialog(
        onDismissRequest = { showDiscardDialog = false },
        title = { Text("Отменить изменения?") },
        text = { Text("Данные не сохранятся.") },
        confirmButton = {
        Button(modifier = Modifier.fillMaxWidth(), onClick = {
            showDiscardDialog = false
            onBack()
        }) { Text("Выйти без сохранения") }
    })

    // The Scaffold padding is applied first and the fixed 16dp margin second, so the scrollable
    // column sits inside both.
    Scaffold { paddingValues ->
        Column(modifier = Modifier
            .padding(paddingValues)
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Uses the same back() as the system gesture, so the guard behaves the same way
                // for both.
                IconButton(onClick = { back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                Column {
                    Text("Планировщик")
                    if (taskId != null) {
                        Text(
                            "Сохранена",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }

            // ── Подсказки характеристик контакта ──
            FlowRow(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip replaces the whole title with that word rather than appending to
                // it.
                listOf("Звонок", "Встреча", "Презентация", "Повторный контакт", "Личное").forEach { suggestion ->
                    SuggestionChip(onClick = { title = suggestion },
                        label = { Text(suggestion) },
                        enabled = !isBusy)
                }
            }

            // The supporting text shows the current character count beside 255.
            OutlinedTextField(value = title, onValueChange = { title = it },
                label = { Text("Название *") },
                supportingText = { Text("${title.length}/255") },
                modifier = Modifier.fillMaxWidth(), singleLine = true, enabled = !isBusy)

            // ── Время с кнопкой TimePicker ──
            FilledTonalButton(
                onClick = {
                    TimePickerDialog(context, { _, pickedHour, pickedMinute ->
                        hour = pickedHour
                        // The dialog opens at the current hour and minute in 24-hour mode. The
                        // chosen values update the button label and isDirty on the next
                        // recomposition.
                        minute = pickedMinute
                    }, hour, minute, true).show()
                },
                modifier = Modifier.fillMaxWidth(), enabled = !isBusy
            ) {
                Icon(Icons.Default.Schedule, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                // Locale.ROOT keeps Latin digits and %02d pads single digits, so hour 9 and minute
                // 5 render as 09:05, followed by a fixed suffix.
                Text(
                    String.format(Locale.ROOT, "%02d:%02d \u00b7 \u0418\u0440\u043a\u0443\u0442\u0441\u043a", hour, minute)
                )
            }

            // isDirty trims only the edited text before comparing it with the stored description.
            OutlinedTextField(value = description, onValueChange = { description = it },
                label = { Text("Описание") },
                modifier = Modifier.fillMaxWidth(), minLines = 3, enabled = !isBusy)

            HorizontalDivider()

            // ── 3 напоминания ──
            Text("Напоминания", style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each checkbox flips its own flag independently, so any combination of the three
                // reminders may be on.
                Checkbox(checked = reminder1h, onCheckedChange = { reminder1h = it })
                Text("Звонок за час", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = reminder30m, onCheckedChange = { reminder30m = it })
                Text("За 30 минут", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = reminder5m, onCheckedChange = { reminder5m = it })
                Text("За 5 минут", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            }

            HorizontalDivider()
            Text("Контакт для связи", style = MaterialTheme.typography.titleSmall)

            // ── Выбор телефона из телефонной книги ──
            OutlinedButton(
                onClick = {
                    try {
                        // ACTION_PICK on the phone content URI asks for a single phone row, whose
                        // URI the result callback then queries. If launching throws, for example
                        // when no app handles the intent, a fixed error message is shown instead.
                        pickContact.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                    } catch (e: Exception) {
                        contactError = "\u0412\u044b\u0431\u043e\u0440 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440 \u0432\u0440\u0443\u0447\u043d\u0443\u044e."
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy
            ) {
                Icon(Icons.Default.Contacts, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Выбрать контакт из телефонной книги")
            }

            // ── Ошибка выбора контакта ──
            if (contactError.isNotEmpty()) {
                // The error stays visible until a later pick succeeds; typing into the contact
                // fields does not clear it.
                Text(contactError,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error)
            }

            // ── Ручной ввод полей контакта ──
            OutlinedTextField(value = contactName, onValueChange = { contactName = it },
                label = { Text("Имя контакта") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true, enabled = !isBusy)

            // The phone keyboard type only changes the soft keyboard; the value is kept as free
            // text and compared after trimming in isDirty.
            OutlinedTextField(value = contactPhone, onValueChange = { contactPhone = it },
                label = { Text("Телефон") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true, enabled = !isBusy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))

            // ── Очистить контакт ──
            if (contactName.isNotBlank() || contactPhone.isNotBlank()) {
                // Shown while either field has non-blank text. It empties both fields but leaves
                // any picker error in place.
                TextButton(onClick = {
                    contactName = ""
                    contactPhone = ""
                }) {
                    Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp)); Text("Очистить контакт")
                }
            }
        }
    }
}
