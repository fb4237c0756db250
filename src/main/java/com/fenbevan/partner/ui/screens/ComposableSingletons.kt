/*
 * Holds fixed composable content, text labels and icons, as properties of one object, so each
 * property keeps a single lambda instance for the object's lifetime. Properties typed with a
 * RowScope receiver can fill Row-based content slots, such as a Material3 button's content. The
 * plain ones suit slots that take a no-argument composable. No lambda reads state or takes input,
 * so each renders the same every time it is composed.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Static content (labels, icons) for the planner screen's buttons, fields and dialogs. */
@Suppress("UnusedReceiverParameter")
internal object ComposableSingletons {
    /**
     * The RowScope receiver is what lets this retry label go into a button's content slot. A plain
     * () -> Unit lambda would not match that parameter type.
     */
    val retryButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }
    /**
     * The content description is read by accessibility services. It names the action (previous
     * month) because the icon alone has no text.
     */
    val previousMonthIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.ChevronLeft, "Предыдущий месяц")
    }
    val nextMonthIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.ChevronRight, "Следующий месяц")
    }
    val openTodayButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Открыть сегодня")
    }
    val backToCalendarButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("← Календарь")
    }
    val searchFieldLabel: @Composable () -> Unit = @Composable {
        Text("Задача или контакт")
    }
    /**
     * A null content description marks this search icon as decorative, so accessibility services
     * skip it.
     */
    val searchIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }
    /**
     * Inside a RowScope the icon, the 8 dp gap and the label are laid out left to right, giving an
     * icon-then-text add-task button.
     */
    val addTaskButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Добавить задачу")
    }
    val backButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Назад")
    }
    val deleteDialogTitle: @Composable () -> Unit = @Composable {
        Text("Удалить задачу?")
    }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Отмена")
    }
    val deleteButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Удалить")
    }
    val backToDayPlanButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("← План дня")
    }
    val titleFieldLabel: @Composable () -> Unit = @Composable {
        Text("Что нужно сделать")
    }
    val descriptionFieldLabel: @Composable () -> Unit = @Composable {
        Text("Заметки и цель встречи")
    }
    val pickContactButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Выбрать из телефона")
    }
    val contactNameFieldLabel: @Composable () -> Unit = @Composable {
        Text("Имя контакта")
    }
    val phoneFieldLabel: @Composable () -> Unit = @Composable {
        Text("Телефон")
    }
    val removeContactButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Убрать контакт")
    }
    /**
     * This question and the warning text below it are a pair. They confirm leaving the task editor
     * and discarding unsaved changes.
     */
    val discardDialogTitle: @Composable () -> Unit = @Composable {
        Text("Выйти без сохранения?")
    }
    val discardDialogText: @Composable () -> Unit = @Composable {
        Text("Изменения в задаче будут потеряны")
    }
    val leaveButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Выйти")
    }
    val stayButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Остаться")
    }
    /**
     * The tint is read from MaterialTheme.colorScheme at composition time. The delete icon
     * therefore follows whichever color scheme is active where it is placed.
     */
    val deleteTaskIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Delete,
            "Удалить задачу",
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
