/*
 * Supplies a key function that returns null for every planner task.
 */
package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.model.PlannerTask

val PlannerItemDefaultKey: (PlannerTask) -> Any? = { null }
