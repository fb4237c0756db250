/*
 * Holds the keyed node map plus an optional left link and root id.
 */
package com.fenbevan.partner.data.model

data class BinaryTree(
    val nodes: Map<String, BinaryNode>,
    val left: BinaryLink?,
    val root_id: Long? = null,
)
