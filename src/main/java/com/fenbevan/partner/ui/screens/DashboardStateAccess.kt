/*
 * Thin accessors over Compose snapshot state for the dashboard screen. Private readers return the
 * current value of string, profile, balance, task-list, dollar-rate, Boolean and int states, while
 * internal writers let other code in the module set Boolean flags and bump a counter. Assigning to
 * value or intValue records the change in the snapshot, so composables reading that state
 * recompose.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.DollarRate
import com.fenbevan.partner.data.model.FenbevanBalances
import com.fenbevan.partner.data.model.FenbevanProfile
import com.fenbevan.partner.data.model.PlannerTask

private fun readStringState(state: MutableState<String>): String = state.value

private fun readProfileState(state: MutableState<FenbevanProfile?>): FenbevanProfile? = state.value

private fun readBalancesState(state: MutableState<FenbevanBalances?>): FenbevanBalances? = state.value

private fun readTasksState(state: MutableState<List<PlannerTask>>): List<PlannerTask> = state.value

private fun readDollarRateState(state: MutableState<DollarRate?>): DollarRate? = state.value

private fun readFlag17(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag18(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag20(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag23(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag24(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag26(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag27(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag29(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag30(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * Reads and then writes in two separate steps, so the stored result is one more than intValue held
 * at the read, and Int.MAX_VALUE wraps to Int.MIN_VALUE.
 */
internal fun incrementIntState(state: MutableIntState) {
    writeIntState(state, readIntState(state) + 1)
}

/**
 * Because this writer is private, the only write to the counter in this file is the increment
 * above.
 */
private fun writeIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}
