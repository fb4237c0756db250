package com.fenbevan.partner.data.model

/**
 * Wraps a single count; unread is a plain Int, not clamped.
 */
data class UnreadCountResponse(val unread: Int)
