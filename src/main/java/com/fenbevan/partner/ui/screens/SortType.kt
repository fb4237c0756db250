/*
 * Sort options, each pairing a value for the API with a title.
 */
package com.fenbevan.partner.ui.screens

enum class SortType(val apiValue: String, val title: String) {
    DEFAULT("default", "По остатку"), PRICE_ASC("price_asc", "Цена ↑"),
    PRICE_DESC("price_desc", "Цена ↓"), NAME("name", "По названию")
}
