/*
 * Turns a timestamp string into a Russian-locale label, returning null for short input or any
 * failed strict parse.
 */
package com.fenbevan.partner.data.model

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Разбирает первые 19 символов "YYYY-MM-DD HH:MM:SS" (или с 'T') как UTC и показывает в Asia/Irkutsk.
 */
fun subscriptionExpiryLabel(value: String?): String? {
    if (value == null || value.length < 19) return null
    // Characters after the nineteenth, such as fractions or zone suffixes, are dropped unread.
    val head = value.take(19).replace('T', ' ')
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }
    val pos = ParsePosition(0)
    val date = fmt.parse(head, pos) ?: return null
    // Null when parsing stops before consuming all nineteen characters.
    if (pos.index != head.length) return null
    val out = SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.forLanguageTag("ru")).apply {
        timeZone = TimeZone.getTimeZone("Asia/Irkutsk")
    }
    return out.format(date)
}
