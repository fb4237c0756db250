/*
 * Downloads a receipt image by id and decodes it into a Compose ImageBitmap. It first reads only
 * the image's dimensions, then decodes with a power-of-two downsample. The response body is closed
 * by use after decoding, and null is returned when the bytes cannot be decoded.
 */
package com.fenbevan.partner.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.fenbevan.partner.data.api.RetrofitClient

internal class ReceiptImageLoader(
    private val id: Long,
) {
    suspend fun load(): ImageBitmap? {
        return RetrofitClient.apiService.receiptImage(id).use { response ->
            val bytes = response.bytes()
            // inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Halve the resolution until the decoded image fits in about 4 million pixels
            var sampleSize = 1
            // Long math avoids Int overflow; e.g. 4000x3000 is 12 million pixels, and sample 2
            // gives 3 million, so the loop stops at 2.
            while (bounds.outWidth.toLong() * bounds.outHeight / sampleSize / sampleSize > 4_000_000L) {
                sampleSize = sampleSize shl 1
            }
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sampleSize },
            )?.asImageBitmap()
        }
    }
}
