package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.fenbevan.partner.ui.components.MessagePanel
import com.fenbevan.partner.ui.components.SectionHeader
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary

// Shared composable lambdas used by the stock screen.
internal object ComposableSingletonsStockScreenKt {
    /**
     * None of these lambdas capture state, so each single shared instance is reused on every
     * composition. LazyItemScope receivers mark list-item content.
     */
    internal val `lambda$730346496`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Склад", "Остатки, цены и поступления — под рукой.")
    }

    internal val `lambda$_102525519`: @Composable () -> Unit = {
        Text("Название или артикул")
    }

    /**
     * A null content description makes accessibility services skip this icon, while the other
     * icons here carry descriptions and are announced.
     */
    internal val `lambda$_1706529392`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    internal val `lambda$1539432214`: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, "Очистить поиск")
    }

    internal val `lambda$1911572627`: @Composable () -> Unit = {
        Icon(Icons.Default.Tune, "Параметры поиска")
    }

    internal val `lambda$1560982395`: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Обновить остатки")
    }

    internal val `lambda$1130638882`: @Composable () -> Unit = {
        Text("Все категории")
    }

    internal val `lambda$138856603`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$359692626`: @Composable LazyItemScope.() -> Unit = {
        MessagePanel("Товаров не найдено", "Измените запрос, склад или параметры поиска.")
    }

    /**
     * The 200 in this text is a literal, not read from any limit, so it must be edited whenever
     * the result cap changes.
     */
    internal val `lambda$_1038586219`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Показаны первые 200 результатов. Уточните запрос.",
            color = fenbevanTextSecondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
