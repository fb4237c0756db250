/*
 * Holds fixed composable lambdas that draw the profile screen's texts and button contents, so
 * callers pass the same instances to dialogs and buttons instead of building new lambdas. None of
 * them reads state or parameters, so each draws the same content on every call.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, capture-free composable lambdas used by the profile screen.
 */
internal object ComposableSingletonsProfileScreenKt {
    /**
     * Has no receiver, so it fits slots typed as plain composables, such as a dialog's title or
     * text.
     */
    internal val logoutDialogTitle: @Composable () -> Unit = @Composable {
        Text("Выйти из аккаунта?")
    }

    /**
     * The RowScope receiver matches Material3 button content slots, which place children in a row.
     */
    internal val stayButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Остаться")
    }

    internal val logoutButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Выйти")
    }

    internal val logoutDialogText: @Composable () -> Unit = @Composable {
        Text("Для следующего входа понадобятся логин и пароль Fenbevan.")
    }

    internal val logoutAccountButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Выйти из аккаунта")
    }

    internal val phoneNotificationsButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // With a null content description, accessibility services describe this button by its text
        // alone.
        Icon(
            imageVector = Icons.Default.NotificationsActive,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        // Separates the 20 dp icon from the label within the row.
        Spacer(Modifier.width(8.dp))
        Text("Уведомления телефона")
    }

    internal val openCabinetButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Открыть кабинет Fenbevan")
    }

    internal val backToMainButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("← Главная")
    }
}
