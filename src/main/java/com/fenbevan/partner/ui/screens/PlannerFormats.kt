/*
 * Builds ISO date strings from zero-based Calendar months, and maps failed planner requests to
 * Russian user messages by HTTP status.
 */
package com.fenbevan.partner.ui.screens

import java.util.Locale
import java.util.TimeZone
import retrofit2.HttpException

private val plannerZone: TimeZone = TimeZone.getTimeZone("Asia/Irkutsk")
private val plannerLocale: Locale = Locale.forLanguageTag("ru")

/** ISO-дата YYYY-MM-DD. */
internal fun plannerDate(year: Int, month: Int, day: Int): String =
    String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)

/**
 * A non-HTTP exception gives null and so the connection message; unlisted codes such as 500 fall
 * to the generic save message.
 */
internal fun taskError(e: Exception): String = when ((e as? HttpException)?.code()) {
    null -> "Нет связи с сервером. Проверьте подключение и повторите попытку."
    400 -> "На выбранное время уже назначена задача. Выберите другое время."
    404 -> "Задача уже удалена. Обновите список."
    401 -> "Сессия истекла. Войдите снова."
    else -> "Сервер не сохранил изменения. Повторите попытку."
}
