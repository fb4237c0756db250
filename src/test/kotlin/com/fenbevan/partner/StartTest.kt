/*
 * Checks that without a saved token the splash appears first and then gives way to the login form,
 * holding the Compose clock still until the splash has been seen.
 */
package com.fenbevan.partner

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun withoutSavedTokenSplashLeadsToLogin() {
        // With the clock frozen the splash cannot time out before it is checked.
        compose.mainClock.autoAdvance = false
        launch()
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
        waitFor("FENBEVAN PARTNER").assertIsDisplayed()
        compose.mainClock.autoAdvance = true
        waitFor("Логин Fenbevan").assertIsDisplayed()
        waitFor("Пароль").assertIsDisplayed()
    }
}
