/*
 * Draws the row at a given index of a fixed arrival list as a NewArrivalCard. The card's copy
 * callback puts the chosen code on the clipboard as plain text.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.fenbevan.partner.data.model.NewArrival

class NewArrivalsItemContent(
    private val items: List<NewArrival>,
    private val clipboard: ClipboardManager,
) {
    /** Renders one arrival row; copying a code puts it on the clipboard. */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // index must fall within items, or the lookup throws.
            val arrival = items[index]
            NewArrivalCard(arrival) { code ->
                clipboard.setText(AnnotatedString(code))
            }
        }
    }
}
