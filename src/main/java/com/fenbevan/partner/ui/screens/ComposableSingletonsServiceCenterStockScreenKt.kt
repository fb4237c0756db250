/*
 * Holds fixed composable lambdas for the stock screen as fields of one object, so each is built
 * once and callers can reuse the same instance. Every lambda draws only constant text or an icon
 * and reads no state. The receiver types (RowScope, LazyItemScope or none) decide which kind of
 * slot accepts each one. No call order is required.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fenbevan.partner.ui.components.SectionHeader
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary

/** Stateless composable lambdas shared by the service center stock screen. */
object ComposableSingletonsServiceCenterStockScreenKt {

    @JvmField
    val backToCentersButtonLabel: @Composable RowScope.() -> Unit = {
        Text("← Сервисные центры")
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     */
    @JvmField
    val stockHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = "Товары в СЦ",
            subtitle = "Актуальное наличие в выбранном сервисном центре.",
        )
    }

    @JvmField
    val searchPlaceholder: @Composable () -> Unit = {
        Text("Название или артикул")
    }

    /**
     * A null contentDescription means accessibility services skip this icon, unlike the clear and
     * refresh icons, which carry spoken labels.
     */
    @JvmField
    val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }

    @JvmField
    val clearSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Clear, contentDescription = "Очистить поиск")
    }

    @JvmField
    val refreshIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = "Обновить остатки СЦ")
    }

    /**
     * Color and bodySmall style are read from the current theme each time this composes.
     */
    @JvmField
    val stockChangeNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Остатки могут измениться. Перед поездкой уточните наличие в СЦ.",
            color = fenbevanTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
