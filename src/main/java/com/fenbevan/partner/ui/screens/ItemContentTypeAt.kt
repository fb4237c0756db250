/*
 * Adapts a per-item content-type lambda to an index lookup, and an index outside items throws.
 */
package com.fenbevan.partner.ui.screens

/**
 * LazyListScope.items(items, contentType = { item -> ... }).
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
