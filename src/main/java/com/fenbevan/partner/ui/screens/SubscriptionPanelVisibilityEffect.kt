/*
 * Disposable effect result that reports the subscription panel as hidden when Compose disposes the
 * effect.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class SubscriptionPanelVisibilityEffect(
    private val onSubscriptionPanelVisible: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() = onSubscriptionPanelVisible(false)
}
