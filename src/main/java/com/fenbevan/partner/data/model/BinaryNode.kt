/*
 * Holds one node of a binary structure with its points, optional visitor profile, and optional
 * left and right child links.
 */
package com.fenbevan.partner.data.model

data class BinaryNode(
    val id: Long,
    val title: String?,
    val active: Boolean?,
    val personal_points: Double?,
    val points_left: Double?,
    val points_right: Double?,
    val visitor: FenbevanProfile?,
    val left_node: BinaryLink?,
    val right_node: BinaryLink?,
    val tree_numb: Long? = 0,
    val count_left: Long? = null,
    val count_right: Long? = null,
)
