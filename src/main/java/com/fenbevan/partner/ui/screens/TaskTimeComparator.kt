/*
 * Orders planner tasks by ascending taskTime using its natural comparison.
 */
package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.model.PlannerTask

class TaskTimeComparator<T> : Comparator<PlannerTask> {
    override fun compare(a: PlannerTask, b: PlannerTask): Int = compareValues(a.taskTime, b.taskTime)
}
