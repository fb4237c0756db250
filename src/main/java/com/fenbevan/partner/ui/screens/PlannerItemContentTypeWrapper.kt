/*
 * Turns a per-item content-type function into an index lookup over the captured list.
 */
package com.fenbevan.partner.ui.screens

class PlannerItemContentTypeWrapper<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
