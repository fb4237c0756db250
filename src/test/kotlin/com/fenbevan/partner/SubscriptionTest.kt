/*
 * Walks the paid-subscription flow: a user uploads a receipt image, an admin approves or rejects
 * it, and the app shows the resulting status. Some steps call the server directly with api() to
 * set up or check state, while the others go through the Compose UI.
 */
package com.fenbevan.partner

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest : AppTest() {
    /**
     * Decoded once per test instance; these bytes are served as the picked image.
     */
    private val receipt = java.util.Base64.getDecoder().decode(PNG)

    @Test
    fun unpaidAccountSendsAReceiptThatTheAdminApproves() {
        signIn("anna", "anna-pass")
        waitFor("Добавить картинку с устройства").performScrollTo().performClick()
        val uri = Uri.parse("content://media/external/images/1")
        // Registers the bytes under a content URI, so the app reads the image through its
        // ContentResolver.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(receipt))
        answerPicker(Intent().setData(uri))
        waitFor("Изображение выбрано. Нажмите «Отправить на проверку».")
        compose.onNodeWithText("Отправить на проверку").performScrollTo().performClick()
        waitFor("Чек отправлен. Заявка ожидает проверки.")

        val admin = token("admin", "admin-pass")
        val requests = api("GET", "api/subscription/admin/requests", admin).getJSONArray("items")
        // Only pending requests are listed, and this is the only one.
        assertEquals(1, requests.length())
        assertEquals("1001", requests.getJSONObject(0).getString("fenbevan_id"))
        api("POST", "api/subscription/admin/requests/${requests.getJSONObject(0).getLong("id")}/approve", admin,
            JSONObject().put("bank_confirmed", true).put("bank_reference", "SBP-777001"))
        // Status is fetched again only on request, so the screen changes after this tap.
        compose.onNodeWithText("Обновить статус").performScrollTo().performClick()
        waitFor("Подписка активна")
        waitFor("Анна Петрова")
    }

    @Test
    fun adminReviewsReceiptsAndAnEmptyReferenceIsRefused() {
        val anna = token("anna", "anna-pass")
        api("POST", "api/subscription/receipts", anna, JSONObject().put("image_base64", PNG))
        signIn("admin", "admin-pass")
        waitFor("Админ-панель").performClick()
        // The receipt counter starts at 1 in a fresh state, so the first receipt is request number
        // 1.
        waitFor("Заявка №1").performClick()
        waitForDescription("Чек пользователя")
        compose.onNodeWithText("Подтверждаю: 199 ₽ поступили нужному получателю").performScrollTo()
        compose.onNode(isToggleable()).performClick()
        // With only the confirmation ticked and no reference, the app keeps the approve button
        // disabled.
        compose.onNodeWithText("Я проверил поступление 199 ₽ и активировать подписку").assertIsNotEnabled()
        // The server trims the reference to 8 characters, which passes its 6 to 128 length check.
        compose.onNodeWithText("Reference / комментарий").performTextInput("  SBP-4242  ")
        compose.onNodeWithText("Я проверил поступление 199 ₽ и активировать подписку").performScrollTo().performClick()
        waitFor("Новых заявок нет")
        assertTrue(api("GET", "api/subscription/status", anna).getBoolean("active"))
    }

    @Test
    fun rejectedReceiptShowsTheWarningAndTheUploadAgain() {
        val anna = token("anna", "anna-pass")
        val request = api("POST", "api/subscription/receipts", anna, JSONObject().put("image_base64", PNG))
        // Reject needs no body; it only turns a pending receipt into rejected.
        api("POST", "api/subscription/admin/requests/${request.getLong("id")}/reject", token("admin", "admin-pass"))
        signIn("anna", "anna-pass")
        waitFor("Заявка отклонена. Проверьте чек и реквизиты.")
        waitFor("Добавить картинку с устройства")
    }

    @Test
    fun ended402SendsAnActiveSessionBackToTheLandingPage() {
        activate("anna", "anna-pass")
        signIn("anna", "anna-pass")
        waitFor("Анна Петрова")
        // 31 × 24 × 60 = 44,640 minutes; the test expects the subscription to have ended by then,
        // so the next call is refused.
        StandIn.advanceMinutes(31L * 24 * 60)
        refreshDashboard()
        waitFor("Оформление подписки")
        waitFor("Добавить картинку с устройства")
    }
}
