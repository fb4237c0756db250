/*
 * Holds one record of goods arriving at a warehouse: the quantity change, arrival date, seen flag,
 * optional prices, photo and stock counts.
 */
package com.fenbevan.partner.data.model

/**
 * The four qty_ fields default to null, so callers may omit them.
 */
data class NewArrival(
    val id: Int,
    val goods_id: Int,
    val code: String?,
    val name: String?,
    val warehouse_id: Int,
    val warehouse_name: String,
    val delta: Int,
    val arrival_date: String,
    val is_seen: Int,
    val price_store: Double?,
    val price_base: Double?,
    val pv: Int?,
    val photo: String?,
    val total_qty: Int?,
    val qty_central: Int? = null,
    val qty_msk_chz: Int? = null,
    val qty_ufa_chz: Int? = null,
    val qty_ufa_post: Int? = null,
)
