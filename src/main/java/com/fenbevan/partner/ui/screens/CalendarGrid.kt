/*
 * Draws one month as a grid of day cells for a partner planner screen. The function first builds a
 * calendar in a fixed zone to find the first weekday and the number of days. From those it works
 * out how many blank cells come before day 1 and how many rows are needed. Each day cell checks
 * the task list for a date match, fills its circle when it is the selected day, and passes its day
 * number to onDateClick when tapped.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.ui.theme.FenbevanGreen
import java.util.Calendar
import java.util.TimeZone

// Month calendar grid: lays out the days of a month (weeks start on Monday)
// and marks days that have tasks with a small dot.
@Composable
fun CalendarGrid(
    year: Int, month: Int, selectedDate: Int,
    tasks: List<PlannerTask>,
    onDateClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Both this calendar and the one for each task use the same fixed zone, so grid days and task
    // days agree on where a day starts.
    val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Irkutsk"))
    cal.set(Calendar.YEAR, year)
    // Calendar.MONTH counts from zero, so month must use that numbering here and in the task
    // comparison below.
    cal.set(Calendar.MONTH, month)
    cal.set(Calendar.DAY_OF_MONTH, 1)
    val firstDow = cal.get(Calendar.DAY_OF_WEEK)
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday gives 0 leading blanks and Sunday
    // gives 6; for example, Wednesday (4) gives 2.
    val offset = if (firstDow == Calendar.SUNDAY) 6 else firstDow - 2
    val totalCells = offset + daysInMonth
    // This rounds up to whole weeks; for example, offset 6 plus 31 days is 37 cells, and (37+6)/7
    // gives 6 rows.
    val rows = (totalCells + 6) / 7

    Column(modifier = modifier) {
        for (row in 0 until rows) {
            Row(modifier = Modifier.fillMaxWidth()) {
                for (col in 0 until 7) {
                    val cellIndex = row * 7 + col
                    // Cells before the offset give day 0 or less, and trailing cells give values
                    // above daysInMonth; both stay blank.
                    val day = cellIndex - offset + 1
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .padding(2.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (day in 1..daysInMonth) {
                            // Each day cell scans every task and builds a fresh calendar per task,
                            // then matches day, month and year.
                            val hasTask = tasks.any { task ->
                                val taskCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Irkutsk"))
                                taskCal.time = task.taskDateAsDate()
                                taskCal.get(Calendar.DAY_OF_MONTH) == day &&
                                        taskCal.get(Calendar.MONTH) == month &&
                                        taskCal.get(Calendar.YEAR) == year
                            }
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .background(
                                        if (day == selectedDate) FenbevanGreen else Color.Transparent,
                                        CircleShape
                                    )
                                    .clickable { onDateClick(day) },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    day.toString(),
                                    color = if (day == selectedDate) Color.Black else Color.White,
                                    fontSize = 14.sp,
                                    fontWeight = if (day == selectedDate) FontWeight.Bold else FontWeight.Normal
                                )
                                // The dot is skipped on the selected day, where the green fill
                                // would hide it.
                                if (hasTask && day != selectedDate) {
                                    Box(
                                        modifier = Modifier
                                            .size(4.dp)
                                            .background(FenbevanGreen, CircleShape)
                                            .align(Alignment.BottomCenter)
                                            .offset(y = (-4).dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
