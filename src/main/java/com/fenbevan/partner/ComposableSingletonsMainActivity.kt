package com.fenbevan.partner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.fenbevan.partner.data.api.RetrofitClient

object ComposableSingletonsMainActivity {
    
    internal val `lambda$134922664`: @Composable RowScope.() -> Unit = {
        Text("Подтвердить вход")
    }
    
    internal val `lambda$517596134`: @Composable RowScope.() -> Unit = {
        Text("Позже")
    }
    
    /**
     * Tapping "Позже" only clears the reauth flag, hiding the prompt until something sets it to
     * true again.
     */
    internal val `lambda$1788558019`: @Composable () -> Unit = {
        TextButton(onClick = { RetrofitClient.fenbevanReauthRequired.value = false }, content = `lambda$517596134`)
    }
    
    internal val `lambda$-2123735807`: @Composable () -> Unit = {
        Text("Подтвердите вход в Fenbevan")
    }
    
    /**
     * Explains that only Fenbevan data needs a new login, while the planner keeps working.
     */
    internal val `lambda$215084576`: @Composable () -> Unit = {
        Text("Fenbevan завершил свою сессию. Для обновления профиля, структуры и остатков нужен повторный вход. Планер и другие функции приложения остаются доступны.")
    }
}
