/*
 * One chat message, with a list key and a flag marking user-authored text.
 */
package com.fenbevan.partner.ui.screens

internal data class CoachMessage(
    val key: String,
    val text: String,
    val isUser: Boolean,
)
