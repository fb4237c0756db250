/*
 * Holds fixed Compose content lambdas: short Russian labels, a dialog title and message, and a
 * copy icon. Because they sit in a Kotlin object, each lambda is created once when the object
 * initializes, and every read returns that same instance.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Static composable lambdas shared by NewArrivalsScreen.
 */
internal object ComposableSingletonsNewArrivalsScreenKt {

    internal val allWarehousesText: @Composable () -> Unit = {
        Text("Все склады")
    }

    /**
     * The RowScope receiver means this lambda only fits slots that supply a Row scope, such as a
     * button's content.
     */
    internal val markAllButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отметить всё")
    }

    /**
     * The text matches markAllButtonLabel, but this is a separate instance.
     */
    internal val confirmMarkAllButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отметить всё")
    }

    /**
     * The contentDescription gives accessibility services a spoken label for an icon that has no
     * visible text.
     */
    internal val copyCodeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = "Скопировать артикул",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val markAllDialogTitle: @Composable () -> Unit = {
        Text("Отметить все поступления?")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Warns that marking covers every warehouse, even arrivals hidden by the current filter.
     */
    internal val markAllDialogText: @Composable () -> Unit = {
        Text("Будут отмечены прочитанными поступления со всех складов, включая скрытые текущим фильтром.")
    }

    internal val backToStockButtonLabel: @Composable RowScope.() -> Unit = {
        Text("← Склад")
    }

    internal val refreshButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Обновить")
    }
}
