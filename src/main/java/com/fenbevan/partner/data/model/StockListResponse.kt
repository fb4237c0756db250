/*
 * Pairs one list of stock items with integer total, limit and offset values.
 */
package com.fenbevan.partner.data.model

data class StockListResponse(
    val total: Int,
    val limit: Int,
    val offset: Int,
    val items: List<StockItem>
)
