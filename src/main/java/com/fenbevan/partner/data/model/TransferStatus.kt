package com.fenbevan.partner.data.model

/** Статус исходящего перевода. */
data class TransferStatus(
    val id: String?,
    val status: String,
)
