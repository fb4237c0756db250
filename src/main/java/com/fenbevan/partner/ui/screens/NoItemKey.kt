package com.fenbevan.partner.ui.screens

/**
 * Key function that returns null for every coach message given.
 */
private object NoItemKey : (CoachMessage) -> Any? {
    override fun invoke(item: CoachMessage): Any? = null
}
