/*
 * Holds fixed composable lambdas for the stock screen: the section header, the search field's
 * placeholder and icons, the refresh icon, the all-categories label, and list items for loading,
 * no results and a result cap notice. Each is a val on an object, so every read returns the same
 * lambda instance rather than a new one.
 */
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
     * The LazyItemScope receiver makes this lambda fit as the content of a lazy list item, as do
     * the loading, empty and cap lambdas below.
     */
    internal val stockHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Склад", "Остатки, цены и поступления — под рукой.")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Название или артикул")
    }

    /**
     * A null content description marks this icon as decorative for accessibility, while the clear,
     * options and refresh icons carry spoken labels.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, "Очистить поиск")
    }

    internal val searchOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Tune, "Параметры поиска")
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Обновить остатки")
    }

    internal val allCategoriesText: @Composable () -> Unit = {
        Text("Все категории")
    }

    internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val emptyResultsPanel: @Composable LazyItemScope.() -> Unit = {
        MessagePanel("Товаров не найдено", "Измените запрос, склад или параметры поиска.")
    }

    /**
     * The count 200 is part of the literal string rather than read from any value.
     */
    internal val resultCapNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Показаны первые 200 результатов. Уточните запрос.",
            color = fenbevanTextSecondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
