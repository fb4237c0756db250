package com.fenbevan.partner.ui.screens

/**
 * contentType { null } used when no content type is provided.
 */
object ItemKeyDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?) = null
}
