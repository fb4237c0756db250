/*
 * Adapts a per-item content-type function into an index lookup over a fixed list, throwing on
 * out-of-range indexes.
 */
package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.model.StockItem

class ItemContentTypeLookup(
    private val contentType: (StockItem) -> Any?,
    private val items: List<StockItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
