/*
 * Holds fixed Compose lambdas that each render one Text label. The lambdas with a RowScope
 * receiver fit row-scoped content slots, and the plain ones fit any composable slot. They share no
 * state and need no call order.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is stored once in this object, so callers pass the same lambda instance every time.
 */
internal object ComposableSingletonsSubscriptionAdminScreenKt {

    internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "← Назад")
    }

    internal val refreshRequestsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить заявки")
    }

    /**
     * Takes no RowScope receiver, so it fits plain composable slots rather than row-scoped ones.
     */
    internal val bankReferenceFieldLabel: @Composable () -> Unit = {
        Text(text = "Уникальный номер операции из банка")
    }

    internal val approveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Подтвердить и включить на месяц")
    }

    internal val rejectRequestButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отклонить заявку")
    }

    internal val rejectButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отклонить")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * Plain composable, like the next label, with no RowScope receiver.
     */
    internal val rejectDialogTitle: @Composable () -> Unit = {
        Text(text = "Отклонить заявку?")
    }

    internal val rejectDialogText: @Composable () -> Unit = {
        Text(text = "Подписка не будет активирована. Пользователь сможет отправить другой чек.")
    }
}
