/*
 * Holds one planner task as parsed from JSON, where each SerializedName annotation binds a
 * snake_case key to its camelCase property, and the nullable fields may be absent or null.
 */
package com.fenbevan.partner.data.model

import com.google.gson.annotations.SerializedName

/**
 * Reminder flags and isDone are Int and taskTime is Double, so they arrive as plain numbers rather
 * than booleans or time values.
 */
data class PlannerTask(
    val id: Int,
    @SerializedName("user_id") val userId: Int,
    val title: String,
    val description: String?,
    @SerializedName("task_date") val taskDate: String,
    @SerializedName("task_time") val taskTime: Double,
    @SerializedName("contact_name") val contactName: String?,
    @SerializedName("contact_phone") val contactPhone: String?,
    @SerializedName("reminder_1h") val reminder1h: Int,
    @SerializedName("reminder_30m") val reminder30m: Int,
    @SerializedName("reminder_5m") val reminder5m: Int,
    @SerializedName("is_done") val isDone: Int,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("updated_at") val updatedAt: String?
)
