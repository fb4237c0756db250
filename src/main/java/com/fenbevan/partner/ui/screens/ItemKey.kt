/*
 * Turns a per-message key function into an index-based lookup over the list.
 */
package com.fenbevan.partner.ui.screens

private class ItemKey(
    private val key: (CoachMessage) -> Any,
    private val items: List<CoachMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
