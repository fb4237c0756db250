/*
 * Tests the AI assistant tab through its screen and checks the server's chat history and settings
 * through the API. Answers, history paging, the push switch and the reset dialog are each driven
 * by taps. Messages seeded through the API carry distinct request_id values, r1 to r12.
 */
package com.fenbevan.partner

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoachTest : AppTest() {
    private fun openCoach() {
        signIn("anna", "anna-pass")
        waitFor("Анна Петрова")
        // More than one node can carry this text, so the last one is tapped.
        compose.onAllNodesWithText("ИИ").onLast().performClick()
        waitFor("Поддержка 3 раза в день")
    }

    private fun send(text: String) {
        // Types into the only node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
    }

    @Test
    fun sendingShowsTheAnswerTwiceForTheSameTextAndKeepsItInHistory() {
        activate("anna", "anna-pass")
        openCoach()
        waitFor("С чего начнём?")
        // With an empty input, the send button starts disabled.
        compose.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
        send("Сколько стоит Cheetos?")
        waitFor("Cheetos сырные (арт. CH-100) — 89 ₽", substring = true)
        send("Сколько стоит Cheetos?")
        // Sending the same question again adds a second copy on screen. The wait counts exactly
        // two nodes, and the server history then holds two items.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сколько стоит Cheetos?").fetchSemanticsNodes().size == 2 }
        val anna = token("anna", "anna-pass")
        assertEquals(2, api("GET", "api/ai/history", anna).getJSONArray("items").length())
        compose.onAllNodesWithText("Главная").onLast().performClick()
        compose.onAllNodesWithText("ИИ").onLast().performClick()
        // After leaving for the home tab and coming back, the greeting changes to the continuing
        // one and the earlier question is still shown.
        waitFor("Анна, продолжим наш разговор")
        waitFor("Сколько стоит Cheetos?")
    }

    @Test
    fun olderHistorySwitchAndClearing() {
        activate("anna", "anna-pass")
        val anna = token("anna", "anna-pass")
        for (i in 1..12) api("POST", "api/ai/chat", anna, JSONObject().put("message", "Вопрос $i").put("request_id", "r$i"))
        openCoach()
        // Only the newest messages are on screen at first, so Вопрос 12 is visible before older
        // ones are loaded.
        waitFor("Вопрос 12")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Предыдущие сообщения"))
        compose.onNodeWithText("Предыдущие сообщения").performClick()
        // The scroll throws until Вопрос 1 has loaded, so runCatching turns it into a condition to
        // poll. An exact hasText match keeps Вопрос 12 from counting.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Вопрос 1")) }.isSuccess }
        compose.onNode(isToggleable()).performClick()
        // The switch is the screen's only toggleable node; the test polls the server until
        // push_enabled reads false.
        compose.waitUntil(10_000) { !api("GET", "api/ai/settings", anna).getBoolean("push_enabled") }
        clickWhenEnabled(hasContentDescription("Удалить историю и память"))
        waitFor("Сбросить историю диалога?")
        compose.onNodeWithText("Начать заново").performClick()
        waitFor("С чего начнём?")
        assertEquals(0, api("GET", "api/ai/history", anna).getJSONArray("items").length())
        // After the reset is confirmed, the history is empty and has_more is false, so no older
        // page remains.
        assertFalse(api("GET", "api/ai/history", anna).getBoolean("has_more"))
    }
}
