package com.fenbevan.partner.data.model

/**
 * Names the two child sides, each with its one-letter path mark.
 */
internal enum class BinarySide(val pathMark: String) { LEFT("Л"), RIGHT("П") }
