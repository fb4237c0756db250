/*
 * Turns a per-message content-type function into an index-based lookup over the given list.
 */
package com.fenbevan.partner.ui.screens

private class ItemContentType(
    private val contentType: (CoachMessage) -> Any?,
    private val items: List<CoachMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
