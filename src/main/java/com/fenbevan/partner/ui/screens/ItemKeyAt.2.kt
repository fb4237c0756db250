package com.fenbevan.partner.ui.screens

/** Ключ элемента списка по его индексу. */
class ItemKeyAt<T>(
    val key: (T) -> Any,
    val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, and the key must be non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
