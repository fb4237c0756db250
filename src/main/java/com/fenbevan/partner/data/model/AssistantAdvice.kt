/*
 * Advice text with the assistant's name and a generated flag, all non-null.
 */
package com.fenbevan.partner.data.model

data class AssistantAdvice(
    val text: String,
    val assistant_name: String,
    val generated: Boolean
)
