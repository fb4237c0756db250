/*
 * Maps a list index to that item's key; out-of-range indexes throw.
 */
package com.fenbevan.partner.ui.screens

class PlannerItemKeyWrapper<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
