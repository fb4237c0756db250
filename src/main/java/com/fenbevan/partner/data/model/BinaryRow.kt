package com.fenbevan.partner.data.model

/**
 * `nodes` is keyed by [BinaryNode.positionKey].
 */
internal data class BinaryRow(val key: String, val depth: Int, val path: String)
