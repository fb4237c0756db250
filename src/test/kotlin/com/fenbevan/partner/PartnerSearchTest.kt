/*
 * Tests partner search by login, phone and surname. A mode is chosen by tapping its label, the
 * query goes into the only text field, and Search is pressed. Expectations cover a found card, a
 * login not found and an empty list.
 */
package com.fenbevan.partner

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartnerSearchTest : AppTest() {
    private fun openPartner() {
        activate("anna", "anna-pass")
        signIn("anna", "anna-pass")
        waitFor("Анна Петрова")
        compose.onAllNodesWithText("Партнёр").onLast().performClick()
        waitFor("Найдите человека по логину, телефону или фамилии.")
    }

    private fun find(mode: String, query: String) {
        compose.onNodeWithText(mode).performClick()
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.onNodeWithContentDescription("Search").performClick()
    }

    @Test
    fun byLoginFoundAndNotFoundAndBlankSendsNothing() {
        openPartner()
        // With a blank query the Search button is disabled, so nothing can be sent.
        compose.onNodeWithContentDescription("Search").assertIsNotEnabled()
        find("Логин", "Viktor")
        // The query Viktor with a capital letter still finds the partner whose login shows as
        // viktor.
        waitFor("Смирнов Виктор Петрович")
        waitFor("Логин: viktor")
        waitFor("Статус: 1 | Карьера: 3")
        find("Логин", "nobody")
        waitFor("Партнёр не найден")
    }

    @Test
    fun byPhoneAndBySurname() {
        openPartner()
        // A phone fragment matches more than one partner: 912 returns both viktor and galina.
        find("Телефон", "912")
        waitFor("Логин: viktor")
        waitFor("Логин: galina")
        // The surname query is typed in lower case yet returns dmitry and viktor.
        find("Фамилия", "смирнов")
        waitFor("Логин: dmitry")
        waitFor("Логин: viktor")
        find("Фамилия", "Петров")
        waitFor("Ничего не найдено")
    }
}
