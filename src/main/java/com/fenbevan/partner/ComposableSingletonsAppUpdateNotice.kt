/*
 * Holds reusable composable lambdas for the two button labels of an app update notice: download
 * the update, or later.
 */
package com.fenbevan.partner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAppUpdateNotice {
    
    internal val downloadButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Скачать обновление")
    }
    
    internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Позже")
    }
}
