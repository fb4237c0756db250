package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.model.StockItem

/**
 * Gives every item a null key, whatever the item holds.
 */
object NullItemKey : (StockItem) -> Any? {
    override fun invoke(item: StockItem): Any? = null
}
