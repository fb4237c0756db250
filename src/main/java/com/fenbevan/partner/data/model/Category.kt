/*
 * Describes a category by its id, name and integer count.
 */
package com.fenbevan.partner.data.model

data class Category(val id: Int, val name: String, val count: Int)
