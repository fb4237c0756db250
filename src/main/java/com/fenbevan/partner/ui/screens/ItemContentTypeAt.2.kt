package com.fenbevan.partner.ui.screens

class ItemContentTypeAt<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    /**
     * The same lookup as ItemKeyAt, but the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
