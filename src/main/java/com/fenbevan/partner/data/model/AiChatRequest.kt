/*
 * Chat message body; request_id gets a fresh random UUID unless one is given.
 */
package com.fenbevan.partner.data.model

import java.util.UUID

data class AiChatRequest(
    val message: String,
    val request_id: String = UUID.randomUUID().toString()
)
