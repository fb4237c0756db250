/*
 * Uploads the selected Base64 image as a receipt, clearing the image and refreshing on success,
 * and showing a hint on failure.
 */
package com.fenbevan.partner.ui.screens

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.ReceiptUpload

import java.util.concurrent.CancellationException

internal suspend fun submitReceipt(
    selected: String,
    onRefresh: () -> Unit,
    image: (String?) -> Unit,
    message: (String) -> Unit,
    sending: (Boolean) -> Unit
) {
    try {
        RetrofitClient.apiService.uploadReceipt(ReceiptUpload(selected))
        image(null)
        message("Чек отправлен")
        onRefresh()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        message("Не удалось отправить чек. Возможно, заявка уже существует. Обновите статус.")
    } finally {
        // Clears the sending flag even on failure or cancellation; a failed upload keeps the image
        // for a retry.
        sending(false)
    }
}
