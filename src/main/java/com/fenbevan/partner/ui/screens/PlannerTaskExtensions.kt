package com.fenbevan.partner.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.model.PlannerTask
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val plannerZone: TimeZone = TimeZone.getTimeZone("Asia/Irkutsk")

// Opens the dialer; if no activity can handle it, the fallback flag is raised instead.
internal fun Context.openPhone(task: PlannerTask, fallback: MutableState<Boolean>) {
    try {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", task.contactPhone, null)))
    } catch (_: Exception) {
        fallback.value = true
    }
}

@Composable
internal fun RowScope.CallButtonLabel(task: PlannerTask) {
    Text("Позвонить: ${task.contactPhone}")
}

// Unparseable dates fall back to the epoch.
fun PlannerTask.taskDateAsDate(): Date {
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    // Midnight of the parsed day is taken in the planner zone, not the device zone.
    format.timeZone = plannerZone
    return runCatching { format.parse(taskDate) }.getOrNull() ?: Date(0)
}

// taskTime is a count of seconds; formatted as HH:mm.
fun PlannerTask.taskTimeAsString(): String {
    val totalSeconds = taskTime.toInt()
    // 3725 seconds gives 01:02. Leftover seconds are dropped and hours are not wrapped at 24, so
    // 90000 gives 25:00.
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    // Locale.ROOT keeps Latin digits whatever the device locale.
    return String.format(Locale.ROOT, "%02d:%02d", hours, minutes)
}
