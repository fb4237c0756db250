/*
 * Draws the partner card for one list index and animates the card in the first time it is
 * composed. The invoke call gets the item scope and the index, looks up the partner in items, and
 * remembers a visibility flag that starts false. A launched effect then sets the flag to true,
 * which starts the enter animation.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.fenbevan.partner.data.model.Partner

class PartnerItemContent(
    val items: List<Partner>,
    val columnScope: ColumnScope,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val partner = items[index]
        var visible by remember {
            mutableStateOf(false)
        }
        // Flip to visible after the first composition so the card animates in.
        LaunchedEffect(Unit) {
            visible = true
        }
        // The animation runs in the stored columnScope, not in the passed item scope. The card
        // fades in while it slides up from 50 pixels lower.
        columnScope.AnimatedVisibility(
            visible = visible,
            content = {
                PartnerCard(partner)
            },
            enter = fadeIn() + slideInVertically { 50 },
        )
    }
}
