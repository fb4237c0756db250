/*
 * Holds ready-made composable lambdas for the dashboard's refresh icon and button labels, each
 * created once and kept in this object.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, stateless composable contents used by the dashboard screen's buttons.
 */
internal object ComposableSingletonsDashboardScreen {

    /**
     * Takes no receiver, unlike the labels below, so it fits a slot typed as a plain composable
     * lambda; contentDescription is the text screen readers announce.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Обновить дашборд",
        )
    }

    /**
     * RowScope receiver matches a button content slot, though Text here uses nothing from the
     * scope.
     */
    internal val cabinetButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Кабинет")
    }

    /**
     * The arrow is part of the label string itself.
     */
    internal val transferButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Перевести →")
    }

    internal val plannerButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Планер →")
    }

    /**
     * Fixed text with no state.
     */
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val profileSettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Настройки профиля")
    }

    internal val locationButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Геолокация")
    }
}
