package com.fenbevan.partner.data.model

/** A central-storage position. */
data class CenterStockItem(val goods_id: Int, val code: String?, val name: String, val qty: Double)
