package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.model.ServiceCenter

/** Передаёт в [onStock] id центра [center]. */
internal class StockClickAction(
    val onStock: (Int) -> Unit,
    val center: ServiceCenter,
) : () -> Unit {
    /**
     * The id is read from center at click time; each card gets its own instance.
     */
    override fun invoke() = onStock(center.id)
}
