/*
 * Draws one planner task as a rounded row with a done checkbox, a text column and a delete icon.
 * The text column holds the title, time, optional contact, description and call button. The
 * composable owns no task data: toggling, editing and deleting go to the caller's callbacks. The
 * `enabled` flag switches off the row click, checkbox, call button and delete button together. The
 * only local state is a flag that `openPhone` can set, and it reveals an error line under the call
 * button.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.ui.theme.fenbevanGreen
import com.fenbevan.partner.ui.theme.fenbevanGreenLight
import com.fenbevan.partner.ui.theme.fenbevanSurface
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary

/**
 * `onEdit` defaults to a no-op, so tapping the row does nothing unless the caller supplies it.
 * `enabled` defaults to true.
 */
@Composable
fun TaskCard(
    task: PlannerTask,
    onToggleDone: () -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit = {},
    enabled: Boolean = true
) {
    val context = LocalContext.current
    // Passed to openPhone so a failed dial can show the error line below. Plain remember
    // keeps it across recompositions but not across a configuration change.
    val isNumberUnavailable = remember { mutableStateOf(false) }
    // `clickable` comes before `padding`, so the padded area is part of the tap target.
    // `animateContentSize` animates the height change when the error line or optional texts
    // appear.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(fenbevanSurface, RoundedCornerShape(12.dp))
            .animateContentSize()
            .clickable(enabled = enabled) { onEdit() }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // `isDone` is an integer flag and only the value 1 counts as checked, so 0 or 2 both show
        // unchecked. The new checked value is ignored and `onToggleDone` is called, which leaves
        // the actual flip to the caller.
        Checkbox(
            checked = task.isDone == 1,
            onCheckedChange = { onToggleDone() },
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = fenbevanGreen,
                uncheckedColor = fenbevanTextSecondary
            )
        )
        Spacer(modifier = Modifier.width(8.dp))
        // `weight(1f)` gives the text column all the width left after the checkbox, spacer and
        // delete button. Long titles therefore wrap instead of pushing the delete icon out of the
        // row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A done task dims its title to the secondary colour, and an open task shows it in
            // white.
            Text(
                text = task.title,
                color = if (task.isDone == 1) fenbevanTextSecondary else Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Время: ${task.taskTimeAsString()}",
                color = fenbevanGreenLight,
                fontSize = 12.sp
            )
            // `isNullOrBlank` hides this line for null, empty or whitespace-only names such as "
            // ".
            if (!task.contactName.isNullOrBlank()) {
                Text(
                    text = "Контакт: ${task.contactName}",
                    color = fenbevanTextSecondary,
                    fontSize = 12.sp
                )
            }
            if (!task.description.isNullOrBlank()) {
                Text(
                    text = task.description,
                    color = fenbevanTextSecondary,
                    fontSize = 13.sp
                )
            }
            // Если заполнен номер телефона контакта, то кнопка позвонить:
            if (!task.contactPhone.isNullOrBlank()) {
                // `openPhone` is an extension on the context read at the top of the function. It
                // receives the whole task plus the flag it uses to report that dialing failed.
                TextButton(onClick = { context.openPhone(task, isNumberUnavailable) },
                    enabled = enabled,
                    content = { CallButtonLabel(task) },
                )
            }
            // Nothing in this function sets the flag back to false, so once shown, the error line
            // stays for as long as the remembered state lives.
            if (isNumberUnavailable.value){
                Text(text = "Набор номера недоступен на устройстве",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // `onDelete` is passed straight through, with no confirmation step in this composable.
        IconButton(
            onClick = onDelete,
            enabled = enabled,
        ) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Удалить",
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}
