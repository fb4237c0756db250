/*
 * Keeps the auth screen's constant labels as reusable composable lambdas in object fields, each
 * built once.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsAuthScreenKt {
    internal val backToAppLambda: @Composable RowScope.() -> Unit =
        {
            Text("← Вернуться в приложение")
        }

    /**
     * The title and password labels set Color.DarkGray explicitly instead of inheriting the
     * surrounding content color.
     */
    internal val loginTitleLambda: @Composable () -> Unit =
        {
            Text(text = "Логин Fenbevan", color = Color.DarkGray)
        }

    internal val passwordLabelLambda: @Composable () -> Unit =
        {
            Text(text = "Пароль", color = Color.DarkGray)
        }
}
