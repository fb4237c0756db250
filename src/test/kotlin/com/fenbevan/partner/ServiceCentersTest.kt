/*
 * Drives the service-centre list, city search, map and dial intents, and a centre's own stock list
 * through the Compose UI against the StandIn server. openCenters() signs anna in, opens the list
 * tab and waits for the first page. Each test then types into the single text field and checks the
 * list text or the intents the app starts.
 */
package com.fenbevan.partner

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceCentersTest : AppTest() {
    private fun openCenters() {
        activate("anna", "anna-pass")
        signIn("anna", "anna-pass")
        waitFor("Анна Петрова")
        // The label occurs more than once, and the tab is taken to be the last match.
        compose.onAllNodesWithText("СЦ").onLast().performClick()
        // Business.centers defaults to 100 items per page, which would show all 63, so the 50
        // comes from the limit the app sends.
        waitFor("Показано 50 из 63")
    }

    /**
     * onNode requires exactly one scrollable node on screen; the scroll composes rows far down the
     * lazy list.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun citySuggestionsUnknownCityAndPaging() {
        openCenters()
        scrollTo("Показать ещё")
        compose.onNodeWithText("Показать ещё").performClick()
        waitFor("Показано 63 из 63")
        compose.onNode(hasSetTextAction()).performTextInput("Париж")
        // The IME action submits the text; the server matches the city by whole name, ignoring
        // case, so an unknown city gives total 0.
        compose.onNode(hasSetTextAction()).performImeAction()
        waitFor("Пока нет адресов")
    }

    @Test
    fun pickedSuggestionListsThatCityWithMapAndCall() {
        openCenters()
        // The suggest route returns cities that start with the text first, then cities that only
        // contain it, ignoring case.
        compose.onNode(hasSetTextAction()).performTextInput("уф")
        waitFor("Уфа").performClick()
        waitFor("Показано 3 из 3")
        waitFor("Сервисный центр Уфа №1")
        compose.onAllNodesWithText("На карте").onFirst().performClick()
        val app = shadowOf(context as Application)
        val map = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The URI is encoded, so it is decoded before comparing with the address as text.
        assertEquals("geo:0,0?q=Уфа, ул. Ленина, 1", map.data!!.toString().let(android.net.Uri::decode))
        compose.onAllNodesWithText("Позвонить").onFirst().performClick()
        val dial = app.nextStartedActivity
        // ACTION_DIAL only opens the dialer, so no call permission is involved.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+7 900 056-00-00", android.net.Uri.decode(dial.data!!.toString()))
    }

    @Test
    fun centreStockFiltersAndLoadsMore() {
        openCenters()
        compose.onNode(hasSetTextAction()).performTextInput("Уфа")
        compose.onNode(hasSetTextAction()).performImeAction()
        waitFor("Показано 3 из 3")
        compose.onAllNodesWithText("Товары в СЦ").onFirst().performClick()
        waitFor("← Сервисные центры")
        waitFor("Сервисный центр Уфа №1")
        // The centre stock route takes no search text, so this filter runs in the app over the
        // rows already loaded.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("PR-095")
        waitFor("Ничего не найдено.")
        compose.onNodeWithText("Показать ещё").performClick()
        // The code shows up only after the next page is loaded from the new offset.
        waitFor("PR-095 · Протеиновый батончик №95")
    }
}
