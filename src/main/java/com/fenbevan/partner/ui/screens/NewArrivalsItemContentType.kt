/*
 * Maps a list index to its item's content type using the supplied function.
 */
package com.fenbevan.partner.ui.screens

class NewArrivalsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
