/*
 * Wraps a single receipt image sent as one Base64 text string.
 */
package com.fenbevan.partner.data.model

data class ReceiptUpload(
    val image_base64: String
)
