/*
 * Chat reply: answer text plus optional turn id, model name and product id list.
 */
package com.fenbevan.partner.data.model

data class AiChatResponse(
    val answer: String,
    val turn_id: Long? = null,
    val model: String?,
    val used_products: List<Int>?
)
