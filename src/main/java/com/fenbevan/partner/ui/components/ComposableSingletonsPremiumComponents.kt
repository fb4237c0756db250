package com.fenbevan.partner.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content for the retry TextButton.
internal val retryButtonContent: @Composable RowScope.() -> Unit = { Text("Повторить") }
