package com.fenbevan.partner.data.model

/** Что владелец набрал на экране перевода. */
data class TransferForm(
    val login: String,
    val amount: String,        // строка, как ввёл пользователь
    val note: String,
)
