/*
 * Renders one lazy-list row by taking the center at the row index and drawing its
 * ServiceCenterCard. Before drawing, it remembers a StockClickAction for that center. The invoke
 * takes the composer and change bits of a composable lambda. It skips the body when the bits and
 * the composer allow skipping.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.fenbevan.partner.data.model.ServiceCenter

/** Содержимое элемента списка сервисных центров: карточка центра. */
class ServiceCenterItemContent(
    val items: List<ServiceCenter>,
    val onStock: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope's two bits at zero, the scope is compared here: 0b0100
        // means changed and 0b0010 means the same.
        if (changed and 0b0110 == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // The index gets the same check in bits 4 and 5: 0b00100000 means changed and 0b00010000
        // means the same.
        if (changed and 0b00110000 == 0) {
            dirty =
                dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The row is skipped only when bits 7, 4 and 1 are set, bit 0 is clear and the composer is
        // skipping. With changed = 0 and nothing new, dirty is 0b00010010, bit 7 is clear, so the
        // body still runs.
        if (dirty and 0b10010011 != 0b10010010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val center = items[index]
            composer.startReplaceGroup(1170332650)
            sourceInformation(composer, "CN(center)*69@4320L22,69@4284L59:ServiceCentersScreen.kt#3rdgnh")
            sourceInformationMarkerStart(composer, -1070624876, "CC(remember):ServiceCentersScreen.kt#9igjgp")
            // The click action is rebuilt only when onStock or the center changed. Otherwise the
            // stored instance is reused, so the card gets the same onClick object.
            val invalid = composer.changed(onStock) or composer.changed(center)
            var remembered = composer.rememberedValue()
            // Empty marks the first composition of this slot, when there is nothing stored yet.
            if (invalid || remembered == Composer.Companion.Empty) {
                remembered = StockClickAction(onStock, center)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            val card: @Composable () -> Unit = { ServiceCenterCard(center, onClick) }
            @Suppress("UNCHECKED_CAST")
            (card as (Composer, Int) -> Unit)(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the row's previous output without running the body.
            composer.skipToGroupEnd()
        }
    }
}
