/*
 * Adapts a per-partner content-type function into a lookup by index over a fixed partner list.
 */
package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.model.Partner

class ContentTypeAtIndex(
    val contentType: (Partner) -> Any?,
    val items: List<Partner>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
