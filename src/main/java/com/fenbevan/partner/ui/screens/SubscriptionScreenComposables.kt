/*
 * Holds fixed Russian-language Compose content for a subscription screen: five one-line text
 * labels typed as RowScope lambdas, which fit row-scoped content slots such as Material 3 button
 * content, and one ColumnScope lambda that lays out a plan card body.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Label text is hard-coded here rather than read from string resources.
 */
val subscribeLabel: @Composable RowScope.() -> Unit = {
    Text("Подписка")
}

val applicationsLabel: @Composable RowScope.() -> Unit = {
    Text("Заявки")
}

/**
 * Nests its own Column, so the 22dp padding and 12dp spacing between the price, the feature list
 * and the note apply whatever column arrangement the caller uses.
 */
val planCardContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "199 ₽ / месяц",
            style = MaterialTheme.typography.headlineMedium,
        )
        // trimIndent drops the blank closing line and strips the shared 12-space indent, so each
        // bullet starts at the left edge.
        Text(
            """
            • Личный планнер: встречи, звонки и контакты
            • Бинарная структура и показатели PV
            • Поиск партнёров и сервисных центров
            • Остатки и поступления на склады
            • ИИ-консультант по продукции
        """.trimIndent(),
        )
        Text(
            "Без автоматических списаний. Доступ после подтверждения оплаты.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

val updateStatusLabel: @Composable RowScope.() -> Unit = {
    Text("Обновить статус")
}

val backToAppLabel: @Composable RowScope.() -> Unit = {
    Text("Вернуться в приложение")
}

val logoutLabel: @Composable RowScope.() -> Unit = {
    Text("Выйти из аккаунта")
}
