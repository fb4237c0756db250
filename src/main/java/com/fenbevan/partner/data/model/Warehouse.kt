package com.fenbevan.partner.data.model

/**
 * Declaration order fixes ordinal and values() order; title is display text.
 */
enum class Warehouse(val title: String) {
    CENTRAL("Центральный"),
    MSK_CHZ("Москва (ЧЗ)"),
    UFA_CHZ("Уфа (ЧЗ)"),
    UFA_POST("Уфа (Пост)");
}
