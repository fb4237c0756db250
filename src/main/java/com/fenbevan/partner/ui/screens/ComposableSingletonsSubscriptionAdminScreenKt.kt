package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds composable lambdas that capture no state, so each one is created once and shared rather
 * than rebuilt on every recomposition.
 */
internal object ComposableSingletonsSubscriptionAdminScreenKt {

    /**
     * The RowScope receiver fits the content slot of Material 3 buttons. The plain lambdas below
     * fit label, title or text slots.
     */
    internal val `lambda$1746886494`: @Composable RowScope.() -> Unit = {
        Text(text = "← Назад")
    }

    internal val `lambda$_552596944`: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить заявки")
    }

    internal val `lambda$95321750`: @Composable () -> Unit = {
        Text(text = "Уникальный номер операции из банка")
    }

    internal val `lambda$704763244`: @Composable RowScope.() -> Unit = {
        Text(text = "Подтвердить и включить на месяц")
    }

    internal val `lambda$_1823014930`: @Composable RowScope.() -> Unit = {
        Text(text = "Отклонить заявку")
    }

    internal val `lambda$_2136150623`: @Composable RowScope.() -> Unit = {
        Text(text = "Отклонить")
    }

    internal val `lambda$_1725540257`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$_411195718`: @Composable () -> Unit = {
        Text(text = "Отклонить заявку?")
    }

    internal val `lambda$1941593113`: @Composable () -> Unit = {
        Text(text = "Подписка не будет активирована. Пользователь сможет отправить другой чек.")
    }
}
