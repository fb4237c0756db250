/*
 * Turns a per-item key lambda into an index-based key by reading items at that index.
 */
package com.fenbevan.partner.ui.screens

/**
 * LazyListScope.items(items, key = { item -> ... }).
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
