package com.fenbevan.partner.data.model

/**
 * total is a separate field, never derived from items.size here.
 */
data class TaskListResponse(
    val total: Int,
    val items: List<PlannerTask>,
)
