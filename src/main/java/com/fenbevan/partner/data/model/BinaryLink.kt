/*
 * Holds nullable visitor_id and tree_numb plus an optional cursor defaulting to null.
 */
package com.fenbevan.partner.data.model

data class BinaryLink(
    val visitor_id: Long?,
    val tree_numb: Long?,
    val cursor: String? = null
)
