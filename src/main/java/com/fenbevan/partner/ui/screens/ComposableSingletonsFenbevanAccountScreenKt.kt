/*
 * Holds fixed composable lambdas for an account screen that shows a branching structure tree. Each
 * one is created once as a val, so callers reuse the same instance instead of building a new
 * lambda on every recomposition. RowScope ones fit button content slots, and LazyItemScope ones
 * fit lazy-list items.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.fenbevan.partner.ui.components.MessagePanel
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary

/**
 * Shared composable lambdas used by the Fenbevan account screen.
 */
public object ComposableSingletonsFenbevanAccountScreenKt {
  /**
   * Back-button label with a leading arrow; the RowScope receiver lets it go straight into a
   * button's content slot.
   */
  internal val backButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "← Назад") }

  /**
   * Refresh icon whose description names reloading the structure and is what accessibility
   * services announce.
   */
  internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Обновить структуру")
  }

  /**
   * Full-width indeterminate progress bar, placed as a list item while data loads.
   */
  internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
  }

  /**
   * Secondary-colored hint saying a plus on either side opens that branch and tapping a card shows
   * all figures.
   */
  internal val branchHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        color = fenbevanTextSecondary,
        style = MaterialTheme.typography.bodySmall,
        text = "Плюс слева или справа открывает соответствующую ветвь. Нажмите на карточку, чтобы увидеть все показатели.",
    )
  }

  /**
   * Empty-state panel saying no tree was returned for this account.
   */
  internal val emptyTreePanel: @Composable LazyItemScope.() -> Unit = {
    MessagePanel(
        "Пока нет структуры",
        "Fenbevan не вернул дерево для этого аккаунта.",
    )
  }

  /**
   * Close-button label.
   */
  internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Закрыть") }
}
