/*
 * A key function that ignores its item and always returns null.
 */
package com.fenbevan.partner.ui.screens

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
