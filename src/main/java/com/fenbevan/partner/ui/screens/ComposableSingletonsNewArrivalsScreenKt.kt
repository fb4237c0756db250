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

    internal val lambda1097302468: @Composable () -> Unit = {
        Text("Все склады")
    }

    /**
     * The RowScope receiver fits row-based slots such as Material3 button content.
     */
    internal val lambda1137773919: @Composable RowScope.() -> Unit = {
        Text("Отметить всё")
    }

    internal val lambda1226825571: @Composable RowScope.() -> Unit = {
        Text("Отметить всё")
    }

    /**
     * The icon has no visible text, so contentDescription is what screen readers announce.
     */
    internal val lambda1590288534: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = "Скопировать артикул",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    internal val lambda1706964678: @Composable () -> Unit = {
        Text("Отметить все поступления?")
    }

    internal val lambda1722545569: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The text warns that marking reaches every warehouse, including ones the current filter
     * hides, so it covers more than the visible list.
     */
    internal val lambda1999350503: @Composable () -> Unit = {
        Text("Будут отмечены прочитанными поступления со всех складов, включая скрытые текущим фильтром.")
    }

    internal val lambda307779550: @Composable RowScope.() -> Unit = {
        Text("← Склад")
    }

    internal val lambda1003219326: @Composable RowScope.() -> Unit = {
        Text("Обновить")
    }
}
