/*
 * Reads a picked image through the content resolver on the IO dispatcher, rejects it past the size
 * limit, Base64-encodes it and reports the result or an error through the callbacks.
 */
package com.fenbevan.partner.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Largest receipt image accepted for upload (4 MiB).
private const val MAX_RECEIPT_CHECK_BYTES = 4194304

internal suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    image: (String?) -> Unit,
    message: (String) -> Unit
) {
    try {
        // Any failure, including a URI that cannot be opened, ends in the generic catch and shows
        // the size message.
        val imageBase64 = withContext(Dispatchers.IO) { readImageBase64(context, uri) }
        image(imageBase64)
        message("Изображение выбрано. Нажмите «Отправить на проверку».")
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates rather than showing an error.
        throw e
    } catch (_: Exception) {
        image(null)
        message("Выберите изображение до 4 МБ")
    }
}

private fun readImageBase64(context: Context, uri: Uri): String {
    val input = context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException()
    return input.use { stream ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // Checked before writing, so the buffer never exceeds the limit: with 4194000 bytes
            // held, a further 8192-byte read throws.
            if (output.size() + read > MAX_RECEIPT_CHECK_BYTES) throw IllegalArgumentException()
            output.write(buffer, 0, read)
        }
        Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    }
}
