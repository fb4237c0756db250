/*
 * Holds composable lambdas for a dialog that asks the user to log in to Fenbevan again: its title,
 * explanatory text and two button labels. The later button dismisses the prompt by setting
 * RetrofitClient.fenbevanReauthRequired to false. The confirm label is only a label and carries no
 * click action of its own.
 */
package com.fenbevan.partner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.fenbevan.partner.data.api.RetrofitClient

object ComposableSingletonsMainActivity {
    
    internal val confirmLoginButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Подтвердить вход")
    }
    
    internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Позже")
    }
    
    /**
     * Resetting the shared reauth flag is this button's only effect, and no login is attempted
     * here.
     */
    internal val laterButton: @Composable () -> Unit = {
        TextButton(onClick = { RetrofitClient.fenbevanReauthRequired.value = false }, content = laterButtonLabel)
    }
    
    internal val reauthDialogTitle: @Composable () -> Unit = {
        Text("Подтвердите вход в Fenbevan")
    }
    
    /**
     * Explains that only Fenbevan data needs a new login, while the planner keeps working.
     */
    internal val reauthDialogText: @Composable () -> Unit = {
        Text("Fenbevan завершил свою сессию. Для обновления профиля, структуры и остатков нужен повторный вход. Планер и другие функции приложения остаются доступны.")
    }
}
