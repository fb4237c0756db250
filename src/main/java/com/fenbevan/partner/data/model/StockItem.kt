/*
 * Holds one stock row: three optional prices, a photo, quantities per location and a total, with
 * only goods_id required.
 */
package com.fenbevan.partner.data.model

data class StockItem(
    val goods_id: Int,
    val code: String?,
    val name: String?,
    val price_base: Double?,
    val price_store: Double?,
    val price_client: Double?,
    val pv: Int?,
    val photo: String?,
    val qty_central: Int?,
    val qty_msk_chz: Int?,
    val qty_ufa_chz: Int?,
    val qty_ufa_post: Int?,
    val total_qty: Int?,
    val updated_at: String?,
    val category_id: Int? = null
)
