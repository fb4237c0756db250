/*
 * Covers signing in and out, a saved or revoked token, an expired session and the profile screen.
 * Tests either go through the login UI or write a token straight into prefs, then check prefs and
 * the StandIn server's view of the session.
 */
package com.fenbevan.partner

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {
    @Test
    fun signInSavesTheSessionAndOpensTheMainScreen() {
        signIn("admin", "admin-pass")
        waitFor("Админ-панель")
        assertNotNull(prefs().getString("auth_token", null))
        // admin is user 3 in the seeded accounts, and the app stores that id on sign-in.
        assertEquals(3, prefs().getInt("user_id", -1))
        assertEquals("admin", prefs().getString("user_login", null))
    }

    @Test
    fun wrongPasswordAndEmptyFieldAreToldApart() {
        launch()
        waitFor("Логин Fenbevan")
        compose.onNodeWithText("Логин Fenbevan").performTextInput("anna")
        // With the password empty the app reports missing fields itself.
        compose.onNodeWithText("Войти").performClick()
        waitFor("Введите логин и пароль")
        compose.onNodeWithText("Пароль").performTextInput("wrong")
        compose.onNodeWithText("Войти").performClick()
        // A filled but wrong password gets a distinct message, and no token is saved.
        waitFor("Неверный логин или пароль")
        assertNull(prefs().getString("auth_token", null))
    }

    @Test
    fun savedTokenOpensMainScreenAndARevokedOneLeadsToLogin() {
        val token = token("admin", "admin-pass")
        // The session is written before launch, so the app starts signed in without the login
        // screen.
        prefs().edit().putString("auth_token", token).putInt("user_id", 3).putString("user_login", "admin").commit()
        launch()
        waitFor("Ольга Администратор")
        // Revokes the token on the server behind the app's back; the next dashboard load must
        // notice it, clear the token and return to login.
        api("POST", "api/fenbevan/logout", token)
        refreshDashboard()
        waitFor("Логин Fenbevan")
        assertNull(prefs().getString("auth_token", null))
    }

    @Test
    fun endedFenbevanSessionAsksForLoginAndReturns() {
        signIn("admin", "admin-pass")
        waitFor("Ольга Администратор")
        // Moves the server clock forward, so the next refresh meets an ended session.
        StandIn.advanceMinutes(61)
        refreshDashboard()
        waitFor("Сессия истекла")
        compose.onNodeWithText("Войти в аккаунт").performClick()
        // The login opened from the expiry prompt offers a way back, and a successful login
        // returns to the admin screen.
        waitFor("← Вернуться в приложение")
        compose.onNodeWithText("Логин Fenbevan").performTextInput("admin")
        compose.onNodeWithText("Пароль").performTextInput("admin-pass")
        compose.onNodeWithText("Войти").performClick()
        waitFor("Админ-панель")
        waitFor("Ольга Администратор")
    }

    @Test
    fun logoutFromProfileEndsTheSessionOnTheServer() {
        signIn("admin", "admin-pass")
        waitFor("Профиль и настройки").performScrollTo().performClick()
        // Read before logging out, because logout clears it from prefs.
        val token = prefs().getString("auth_token", null)!!
        waitFor("Выйти из аккаунта").performClick()
        waitFor("Для следующего входа понадобятся логин и пароль Fenbevan.")
        compose.onNodeWithText("Выйти").performClick()
        waitFor("Логин Fenbevan")
        assertNull(prefs().getString("auth_token", null))
        // The server-side logout completes after the UI change, so the test polls for up to ten
        // seconds.
        compose.waitUntil(10_000) { !StandIn.isSignedIn(token) }
        assertFalse(StandIn.isSignedIn(token))
    }

    @Test
    fun profileOpensNotificationSettingsAndTheCabinet() {
        signIn("admin", "admin-pass")
        waitFor("Профиль и настройки").performScrollTo().performClick()
        waitFor("Уведомления телефона").performClick()
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        // EXTRA_APP_PACKAGE tells system settings which app's notification page to open.
        assertEquals(context.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        compose.onNodeWithText("Открыть кабинет Fenbevan").performClick()
        waitFor("Мой Fenbevan")
        waitFor("0 PV")
    }
}
