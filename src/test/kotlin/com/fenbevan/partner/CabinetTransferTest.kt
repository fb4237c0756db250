/*
 * Runs the partner cabinet and the partner transfer through the real screens after anna and boris
 * are each activated by an approved receipt. The cabinet test opens the volume tree one branch at
 * a time. The transfer tests go from recipient lookup to a preview, then to password confirmation,
 * and read balances back through the API instead of from the screen.
 */
package com.fenbevan.partner

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CabinetTransferTest : AppTest() {
    private fun openDashboard() {
        activate("anna", "anna-pass")
        activate("boris", "boris-pass")
        signIn("anna", "anna-pass")
        waitFor("Анна Петрова")
    }

    /**
     * Takes a fresh token each call and returns the server's balance string, so the asserts
     * compare exact two-decimal text such as 15000.00.
     */
    private fun money(login: String, password: String) = api("GET", "api/fenbevan/balances", token(login, password)).getString("money")

    private fun openTransfer() {
        openDashboard()
        waitFor("Перевести →").performScrollTo().performClick()
        waitFor("Перевод партнёру")
    }

    private fun fill(login: String, amount: String) {
        // Waits for the recipient field to be enabled before typing, so input is not sent to a
        // disabled control.
        enabled(hasText("Логин получателя в Fenbevan")).performTextInput(login)
        compose.onNodeWithText("Сумма, ₽").performTextInput(amount)
    }

    @Test
    fun cabinetShowsVolumeRootAndOpensBranchesOnDemand() {
        openDashboard()
        waitFor("Кабинет").performScrollTo().performClick()
        waitFor("120,5 PV")
        waitFor("Декабрь 2026")
        waitFor("Анна Петрова", substring = true)
        // Branches load only when tapped: opening ID 1001's left branch shows Виктор Смирнов, and
        // opening ID 2001's left branch then shows Дмитрий Козлов, whose card gives position 0 and
        // ID 3001. The names are matched as substrings because they sit inside longer node text.
        compose.onNodeWithContentDescription("Открыть левую ветвь ID 1001").performClick()
        waitFor("Виктор Смирнов", substring = true)
        compose.onNodeWithContentDescription("Открыть левую ветвь ID 2001").performClick()
        waitFor("Дмитрий Козлов", substring = true).performClick()
        waitFor("Позиция: 0")
        waitFor("ID: 3001")
    }

    @Test
    fun transferWithPreviewFeeAndPasswordMovesTheMoney() {
        openTransfer()
        fill("boris", "500")
        waitFor("Борис Иванов · ID 1002")
        compose.onNodeWithText("Проверить получателя и сумму").performClick()
        // Worked preview: 500 is debited and the fee is 7,50, so the recipient gets 500 − 7,50 =
        // 492,50. Amounts show with a comma and two decimals.
        waitFor("Спишется: 500,00 ₽")
        waitFor("Комиссия: 7,50 ₽")
        waitFor("Получит партнёр: 492,50 ₽")
        // A wrong password is refused, and anna's balance on the server is still 15000.00, so no
        // money moves before a confirmation is accepted.
        compose.onNodeWithText("Пароль аккаунта Fenbevan").performTextInput("wrong")
        compose.onNodeWithText("Подтвердить перевод 500,00 ₽").performClick()
        waitFor("Подтверждение не принято. Проверьте пароль и срок действия проверки.")
        assertEquals("15000.00", money("anna", "anna-pass"))
        // The field is disabled while the refused attempt settles. The accepted password is
        // anna-fin, not the sign-in password anna-pass.
        enabled(hasText("Пароль аккаунта Fenbevan")).performTextInput("anna-fin")
        compose.onNodeWithText("Подтвердить перевод 500,00 ₽").performClick()
        waitFor("Fenbevan подтвердил перевод")
        // Anna loses the full 500: 15000.00 − 500 = 14500.00. Boris ends at 3492.50, which puts
        // his balance before the transfer at 3000.00 plus the 492.50 net.
        assertEquals("14500.00", money("anna", "anna-pass"))
        assertEquals("3492.50", money("boris", "boris-pass"))
    }

    @Test
    fun unknownRecipientAndARefusedAmountAreShown() {
        openTransfer()
        fill("nobody", "100")
        // This message appears while the login is typed, before the check button is pressed.
        waitFor("Проверьте логин: получатель не найден или Fenbevan недоступен")
        compose.onNodeWithText("Проверить получателя и сумму").performClick()
        waitFor("Получатель не найден")
        // Both fields are found again by their current text, the login field only once it is
        // re-enabled.
        enabled(hasText("nobody")).performTextClearance()
        compose.onNodeWithText("Логин получателя в Fenbevan").performTextInput("boris")
        compose.onNodeWithText("100").performTextClearance()
        compose.onNodeWithText("Сумма, ₽").performTextInput("999999")
        compose.onNodeWithText("Проверить получателя и сумму").performClick()
        // 999999 exceeds anna's 15000.00. This message prints the amount with a dot, unlike the
        // comma-formatted preview.
        waitFor("Недостаточно средств: доступно 15000.00 ₽")
    }
}
