/*
 * Draws one entry of a lazy list of binary-tree partners. Each entry holds an optional left row
 * and an optional right row, shown side by side at equal width. The cards read node, expansion,
 * busy and error data from shared MutableState holders. Writes to those holders, by toggle or by
 * the details callback, recompose the entry. Empty slots in the first pair show a branch hint for
 * the root instead of a card.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenbevan.partner.data.model.BinaryNode
import com.fenbevan.partner.data.model.BinaryRow
import com.fenbevan.partner.data.model.BinarySide

import kotlinx.coroutines.CoroutineScope

/**
 * LazyListScope.items(items) { pair -> ... } for every pair of rows.
 */
internal class FenbevanAccountScreenItemContent(
    private val items: List<Pair<BinaryRow?, BinaryRow?>>,
    private val pairs: List<Pair<BinaryRow?, BinaryRow?>>,
    private val root: BinaryNode,
    private val coroutineScope: CoroutineScope,
    private val nodesState: MutableState<Map<String, BinaryNode>>,
    private val expandedState: MutableState<Set<String>>,
    private val busyState: MutableState<Set<String>>,
    private val branchErrorsState: MutableState<Map<String, String>>,
    private val detailsState: MutableState<BinaryNode?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, and the pair is split into the left and right slot.
        val item = items[index]
        val (left, right) = item
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .animateContentSize(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // idx is 0 for the left slot and 1 for the right, and it picks the
                            // hint side below. Each Box takes weight 1f, so both halves share the
                            // width equally even when one is empty.
                            listOf(left, right).forEachIndexed { idx, row ->
                                Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    if (row != null) {
                                        // getValue throws if row.key has no entry in nodesState,
                                        // so the key of every shown row must already be in the
                                        // map.
                                        val node = nodesState.value.getValue(row.key)
                                        // The card receives the current expanded, busy and error
                                        // values. Reading .value here subscribes this composable,
                                        // so writes to those states by toggle redraw it.
                                        BinaryPartnerCard(
                                            node = node,
                                            row = row,
                                            primary = false,
                                            expanded = expandedState.value,
                                            busy = busyState.value,
                                            errors = branchErrorsState.value,
                                            onToggle = { side ->
                                                toggle(
                                                    coroutineScope,
                                                    busyState,
                                                    expandedState,
                                                    branchErrorsState,
                                                    nodesState,
                                                    node,
                                                    side
                                                )
                                            },
                                            onDetails = { detailsState.value = node }
                                        )
                                    }
                                    // The first pair shows a hint in place of each empty branch
                                    if (row == null && item == pairs.first()) {
                                        // Pair compares its components with equals, so any item
                                        // equal in content to the first pair also qualifies.
                                        // pairs.first() is reached only when row is null, and it
                                        // throws if pairs is empty. For example, a first pair of
                                        // (row, null) shows a RIGHT hint beside the left card.
                                        BranchHint(
                                            node = root,
                                            side = if (idx == 0) BinarySide.LEFT else BinarySide.RIGHT,
                                            modifier = Modifier.fillMaxWidth()
                                        )
                                    }
                                }
                            }
                        }
    }
}
