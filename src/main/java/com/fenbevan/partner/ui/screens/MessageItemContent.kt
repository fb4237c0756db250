/*
 * Draws the message at a list index as a CoachBubble, for lazy-list item content.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class MessageItemContent(
    private val items: List<CoachMessage>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        CoachBubble(items[i])
    }
}
