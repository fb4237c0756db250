/*
 * Holds one page of a service center's stock items, with offset fields for paging.
 */
package com.fenbevan.partner.data.model

data class CenterStockPage(
    val center: ServiceCenter,
    val items: List<CenterStockItem>,
    val offset: Int,
    val scanned: Int,
    val total_products: Int,
    val has_more: Boolean,
    val next_offset: Int,
    val checked_at: String,
)
