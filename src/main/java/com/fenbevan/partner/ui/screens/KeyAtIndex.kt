/*
 * Turns a per-partner key function into a lookup by index, so an out-of-range index throws.
 */
package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.model.Partner

class KeyAtIndex(
    val key: (Partner) -> Any,
    val items: List<Partner>
) : (Int) -> Any {

    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
