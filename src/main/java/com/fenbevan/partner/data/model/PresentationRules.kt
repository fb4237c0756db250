package com.fenbevan.partner.data.model

import java.text.NumberFormat
import java.util.Locale

// ─── Таблица соответствия склада приложения → warehouse_id сервера ──────────

fun Warehouse.serverId(): Int = when (this) {
    // With no else branch, this when must cover every Warehouse value, so a new one won't compile
    // until it gets a server id.
    Warehouse.CENTRAL  -> 1
    Warehouse.MSK_CHZ  -> 1290
    Warehouse.UFA_CHZ  -> 1659
    Warehouse.UFA_POST -> 1450
}

// ─── Фильтрация «Новинок» по складу ──────────────────────────────────────────
// warehouse == null показывает всё.

fun List<NewArrival>.forWarehouse(warehouse: Warehouse?): List<NewArrival> {
    if (warehouse == null) return this
    val id = warehouse.serverId()
    // Items whose warehouse_id matches none of the mapped ids are dropped.
    return filter { it.warehouse_id == id }
}

// ─── Форматтер сумм ──────────────────────────────────────────────────────────
// Русская локаль, не более двух знаков после запятой, знак ₽.

fun formatRub(value: Double): String {
    // Example: 1234.567 gives "1 234,57 ₽", with digits grouped by a space, a decimal comma and
    // two places after rounding.
    val nf = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru")).apply {
        maximumFractionDigits = 2
    }
    return "${nf.format(value)} ₽"
}
