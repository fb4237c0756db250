/*
 * Reads the display name and phone number behind a picked contact URI on the IO dispatcher and
 * writes them into the given Compose state holders. If no row comes back, it writes an error
 * message instead. Cancellation is rethrown so the calling coroutine stops normally. Any other
 * exception becomes a message suggesting manual entry.
 */
package com.fenbevan.partner.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadContact(context: Context, uri: Uri, contactState: androidx.compose.runtime.MutableState<String>, phoneState: androidx.compose.runtime.MutableState<String>, errorState: androidx.compose.runtime.MutableState<String?>) {
    
    try {
        val contact = withContext(Dispatchers.IO) {
            context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Indexes 0 and 1 follow the projection order, and null columns become empty
                    // strings, so null results only when the cursor has no row.
                    cursor.getString(0).orEmpty() to cursor.getString(1).orEmpty()
                } else {
                    null
                }
            }
        }
        if (contact != null) {
            contactState.value = contact.first
            phoneState.value = contact.second
        } else {
            errorState.value = "В контакте не найден номер"
        }
    } catch (error: CancellationException) {
        throw error
    } catch (exception: Exception) {
        errorState.value = "Не удалось прочитать контакт. Можно ввести имя и номер вручную."
    }
}
