package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.ReceiptUpload

import java.util.concurrent.CancellationException

internal suspend fun submitReceipt(
    selected: String,
    onRefresh: () -> Unit,
    image: MutableState<String?>,
    message: MutableState<String>,
    sending: MutableState<Boolean>
) {
    try {
        RetrofitClient.apiService.uploadReceipt(ReceiptUpload(selected))
        image.value = null
        message.value = "Чек отправлен"
        onRefresh()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing the failure message.
        throw e
    } catch (_: Exception) {
        message.value = "Не удалось отправить чек. Возможно, заявка уже существует. Обновите статус."
    } finally {
        // Runs on every outcome, cancellation included, so sending never stays true.
        sending.value = false
    }
}
