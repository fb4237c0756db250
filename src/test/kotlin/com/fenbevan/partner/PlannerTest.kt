/*
 * Tests the planner through its calendar and day screens: creating, editing, completing and
 * deleting tasks, the month title under a shifted device zone, picking a contact, and opening a
 * day from a push intent. Dates come from the current calendar in Asia/Irkutsk, and server state
 * is checked through the API. PhoneBook answers the contact picker's query with a single fixed
 * row.
 */
package com.fenbevan.partner

import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The phone book's part: one picked contact row (device side of ACTION_PICK). */
class PhoneBook : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns the same one-row cursor for any query, whatever its URI, projection or selection.
     * The row holds a display name and a number.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(arrayOf("Виктор Смирнов", "+7 912 345-67-89")) }
    /**
     * Writes and type lookups do nothing: null for the type and insert, and 0 rows for delete and
     * update.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PlannerTest : AppTest() {
    private val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Irkutsk"))
    /**
     * Picks the 15th, or the 16th when today is the 15th, so the day is always inside the current
     * month and never today.
     */
    private val day = if (now.get(Calendar.DAY_OF_MONTH) == 15) 16 else 15
    /**
     * Builds the same day twice: ISO form for the API and dd.MM.yyyy as the day screen shows it.
     * Calendar.MONTH counts from 0, hence the +1. For 15 March 2027 the values are 2027-03-15 and
     * 15.03.2027.
     */
    private val date = "%04d-%02d-%02d".format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day)
    private val shown = "%02d.%02d.%04d".format(day, now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR))

    /**
     * Pass activated = true only when the test has already activated anna itself.
     */
    private fun openPlanner(activated: Boolean = false) {
        if (!activated) activate("anna", "anna-pass")
        signIn("anna", "anna-pass")
        waitFor("Планнер").performClick()
        waitFor("Встречи, звонки и следующие шаги")
    }

    private fun openDay() {
        // Matches the calendar cell by its exact day number and a click action.
        compose.onNode(hasText("$day") and hasClickAction()).performScrollTo().performClick()
        waitFor(shown)
    }

    private fun addTask(title: String, hour: Int?) {
        waitFor("Добавить задачу").performClick()
        waitFor("Новая задача")
        compose.onNodeWithText("Название").performTextInput(title)
        if (hour != null) {
            compose.onNodeWithText("Время: 09:00").performClick()
            compose.waitForIdle()
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            // The minutes are always 5, so hour 14 saves as 14:05. When hour is null the default
            // 09:00 is kept.
            picker.updateTime(hour, 5)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.onNodeWithText("Сохранить задачу").performScrollTo().performClick()
        waitFor(shown)
        waitFor(title)
    }

    /**
     * Reads a node's top edge in root coordinates, used to compare on-screen order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun createdTasksShowInTimeOrderAndInTheMonth() {
        openPlanner()
        openDay()
        addTask("Встреча с Галиной", 14)
        addTask("Звонок Виктору", null)
        // The 14:05 task was added first, yet the 09:00 task is drawn above it, so tasks are
        // ordered by time, not by insertion.
        assertTrue(top("Время: 09:00") < top("Время: 14:05"))
        waitFor("2 осталось · 0 выполнено")
        compose.onNodeWithText("К календарю").performClick()
        waitFor("Задачи")
        waitFor("2")
        val month = api("GET", "api/planner/tasks?year=${now.get(Calendar.YEAR)}&month=${now.get(Calendar.MONTH) + 1}", token("anna", "anna-pass"))
        // The server's month listing for the current year and month counts both tasks.
        assertEquals(2, month.getInt("total"))
    }

    @Test
    fun monthTitleNamesTheShownMonthWhateverTheDeviceZone() {
        val deviceZone = TimeZone.getDefault()
        // 31 hours behind the planner zone, so the 1st there is always still the month before on the device.
        TimeZone.setDefault(SimpleTimeZone(-23 * 3_600_000, "Behind"))
        try {
            openPlanner()
            val months = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")
            // The month list is indexed by the zero-based Calendar.MONTH, so the title must name
            // the planner zone's month even though the device day lags behind.
            waitFor("${months[now.get(Calendar.MONTH)]} ${now.get(Calendar.YEAR)}")
        } finally {
            // Restores the default zone so later tests run in the device zone.
            TimeZone.setDefault(deviceZone)
        }
    }

    @Test
    fun editToggleAndDeleteATask() {
        activate("anna", "anna-pass")
        val anna = token("anna", "anna-pass")
        // Seeds tasks at 10:00 and 18:00 on the chosen day through the API.
        api("POST", "api/planner/tasks", anna, JSONObject().put("title", "Звонок").put("task_date", date).put("task_time", "10:00:00"))
        api("POST", "api/planner/tasks", anna, JSONObject().put("title", "Отчёт").put("task_date", date).put("task_time", "18:00:00"))
        openPlanner(activated = true)
        openDay()
        waitFor("Звонок").performClick()
        waitFor("Редактирование")
        // The title field is cleared through its current text, then found again by its label once
        // it is empty.
        compose.onNodeWithText("Звонок").performTextClearance()
        compose.onNodeWithText("Название").performTextInput("Звонок партнёру")
        compose.onNodeWithText("Сохранить задачу").performScrollTo().performClick()
        waitFor("Звонок партнёру")
        // Toggles the first task, the earlier one, which leaves 1 open and 1 done.
        compose.onAllNodes(isToggleable())[0].performClick()
        waitFor("1 осталось · 1 выполнено")
        // Taps the second delete icon, which belongs to the 18:00 task that is still open.
        compose.onAllNodesWithContentDescription("Удалить")[1].performClick()
        waitFor("Удалить задачу?")
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { api("GET", "api/planner/tasks/day?date=$date", anna).getInt("total") == 1 }
        // Deleting the open task leaves 0 open and 1 done, and the server's day total drops from 2
        // to 1.
        waitFor("0 осталось · 1 выполнено")
    }

    @Test
    fun emptyTitleIsMarkedRequiredAndNotSaved() {
        openPlanner()
        openDay()
        waitFor("Добавить задачу").performClick()
        // The title is flagged as required as soon as the form opens.
        waitFor("Обязательное поле")
        compose.onNodeWithText("Сохранить задачу").performScrollTo().performClick()
        compose.waitForIdle()
        // Saving an empty title keeps the new-task form open and creates nothing on the server.
        waitFor("Новая задача")
        assertEquals(0, api("GET", "api/planner/tasks/day?date=$date", token("anna", "anna-pass")).getInt("total"))
    }

    @Test
    fun contactPickedFromThePhoneBookFillsTheContact() {
        // Registers PhoneBook under the contacts authority, so the picked URI resolves to its
        // fixed row.
        Robolectric.setupContentProvider(PhoneBook::class.java, "com.android.contacts")
        openPlanner()
        openDay()
        waitFor("Добавить задачу").performClick()
        waitFor("Выбрать контакт").performScrollTo().performClick()
        // Returns a contacts data URI to the pending picker request. The name and number shown
        // come from PhoneBook's row.
        answerPicker(Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        waitFor("Виктор Смирнов")
        waitFor("+7 912 345-67-89")
    }

    @Test
    fun pushDateOpensThatDayAndDaysStepAcrossTheMonth() {
        activate("anna", "anna-pass")
        api("POST", "api/planner/tasks", token("anna", "anna-pass"), JSONObject().put("title", "Новогодний звонок").put("task_date", "2027-01-01").put("task_time", "12:00:00"))
        signIn("anna", "anna-pass")
        waitFor("Анна Петрова")
        // Delivers a planner push for 31 December 2026 while the activity is running; the day
        // opens with no tasks.
        deliver(Intent(context, MainActivity::class.java).putExtra("push_type", "planner").putExtra("push_date", "2026-12-31"))
        waitFor("31.12.2026")
        waitFor("0 осталось · 0 выполнено")
        // Stepping forward crosses into 2027 and shows the task seeded for 1 January.
        compose.onNodeWithContentDescription("Следующий день").performClick()
        waitFor("01.01.2027")
        waitFor("Новогодний звонок")
        compose.onNodeWithContentDescription("Предыдущий день").performClick()
        // Two steps back from 01.01.2027 pass 31.12.2026 and land on 30.12.2026.
        compose.onNodeWithContentDescription("Предыдущий день").performClick()
        waitFor("30.12.2026")
    }
}
