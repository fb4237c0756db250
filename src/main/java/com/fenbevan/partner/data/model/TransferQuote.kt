package com.fenbevan.partner.data.model

/** Результат «Проверить»: просчитанная сумма + получатель + токен подтверждения. */
data class TransferQuote(
    val id: String,
    val token: String,
    val recipient: TransferRecipient,
    val amount: String,
    val fee: String,
    val received: String,      // получит получатель
    val note: String,
    val mode: String,
)
