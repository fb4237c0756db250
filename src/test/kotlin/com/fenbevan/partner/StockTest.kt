/*
 * Drives the stock list's search, warehouse, category, in-stock and sort controls, paging, and the
 * new-arrivals screen against the StandIn server. The helpers clear and type the search text, pick
 * a dropdown entry, wait for text to disappear and compare row positions to check order.
 */
package com.fenbevan.partner

import android.content.ClipboardManager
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
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StockTest : AppTest() {
    private fun openStock() {
        activate("anna", "anna-pass")
        signIn("anna", "anna-pass")
        waitFor("Анна Петрова")
        compose.onAllNodesWithText("Склад").onLast().performClick()
        // Matched by substring, because the counts in the text depend on the filters.
        waitFor("Показано", substring = true)
    }

    private fun search(text: String) {
        // performTextInput appends, so the old text is cleared first.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    private fun choose(button: String, item: String) {
        compose.onNodeWithText(button).performClick()
        // The chosen text can also appear on the button or elsewhere, and the menu entry is taken
        // to be the last match.
        compose.onAllNodesWithText(item).onLast().performClick()
    }

    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Vertical position of a row, used to check sort order on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun warehouseInStockCategoryAndSortChangeTheList() {
        openStock()
        search("Lays")
        waitFor("Остаток (Москва (ЧЗ)): 8 шт.")
        choose("Москва (ЧЗ)", "Центральный")
        // In-stock is on at first; the server then counts only the chosen warehouse column, and
        // the central one is 0 for this item, so nothing matches.
        waitFor("Ничего не найдено. Измените поиск или фильтры.")
        compose.onNodeWithContentDescription("Фильтры").performClick()
        waitFor("Только в наличии")
        // Turning in-stock off brings the item back with its 0 count.
        compose.onNode(isToggleable()).performClick()
        waitFor("Остаток (Центральный): 0 шт.")
        search("")
        choose("Все категории", "Косметика")
        choose("По остатку", "Цена ↓")
        waitFor("Шампунь травяной")
        // Price descending puts the shampoo above the hand cream.
        assertTrue(top("Шампунь травяной") < top("Крем для рук алоэ"))
        choose("Цена ↓", "По названию")
        waitFor("Показано 2 из 2")
        // By name the server sorts on lowercase names, so the cream comes first.
        assertTrue(top("Крем для рук алоэ") < top("Шампунь травяной"))
    }

    @Test
    fun pagingAndSearchByCode() {
        openStock()
        compose.onNodeWithContentDescription("Фильтры").performClick()
        waitFor("Только в наличии")
        compose.onNode(isToggleable()).performClick()
        // With in-stock off all 110 items match; the server's default page is 50, so the 100 comes
        // from the app's limit.
        waitFor("Показано 100 из 110")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Показать ещё"))
        compose.onNodeWithText("Показать ещё").performClick()
        gone("Показать ещё")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Показано 110 из 110"))
        // The server matches the text against both name and code, ignoring case.
        search("VT-400")
        waitFor("Витамин C 500 мг")
        search("нет такого товара")
        waitFor("Ничего не найдено. Измените поиск или фильтры.")
    }

    @Test
    fun newArrivalsBadgeFilterCopyAndMarkAllSeen() {
        openStock()
        // The badge shows the server's unread count, 3 in a fresh state.
        waitFor("Новые поступления · 3").performClick()
        waitFor("Cheetos сырные")
        waitFor("Витамин C 500 мг")
        choose("Все склады", "Москва (ЧЗ)")
        // The arrivals route takes no warehouse filter, so the app hides the other warehouse's
        // arrival itself.
        gone("Витамин C 500 мг")
        waitFor("Cheetos сырные")
        compose.onNodeWithContentDescription("Скопировать код").performClick()
        assertEquals("CH-100", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Отметить всё").performClick()
        waitFor("Отметить все поступления?")
        // The dialog's confirm button has the same label as the one that opened it, hence the last
        // match.
        compose.onAllNodesWithText("Отметить всё").onLast().performClick()
        // mark-seen adds every unread id to the user's seen set, so the unread list comes back
        // empty.
        waitFor("Новых поступлений нет")
        compose.onNodeWithText("← Назад").performClick()
        waitFor("Поступления на склады")
    }
}
