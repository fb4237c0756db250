/*
 * Turns a per-item key function into an index lookup, reading the item at that position in the
 * list.
 */
package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.model.StockItem

class ItemKeyLookup(
    private val key: (StockItem) -> Any?,
    private val items: List<StockItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
