package com.fenbevan.partner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels are held as single instances so every recomposition reuses them.
 */
object ComposableSingletonsAppUpdateNotice {
    
    internal val `lambda$816272619`: @Composable RowScope.() -> Unit = {
        Text("Скачать обновление")
    }
    
    internal val `lambda$-2032113811`: @Composable RowScope.() -> Unit = {
        Text("Позже")
    }
}
