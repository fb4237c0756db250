/*
 * Runs a Compose screen for sending money to a partner in three stages, chosen by shared state: an
 * entry form, a quote review that asks for a password, and a result view. On first composition the
 * latest transfer is looked up, and any status other than "ready" goes straight to the result
 * view. Typing a login starts a debounced recipient lookup. Preview and confirmation run in the
 * screen's coroutine scope through sendTransferPreview and confirmTransfer, which receive the raw
 * MutableState holders so they can write quote, result, error and busy directly. While busy is
 * true, every control is disabled.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.TransferQuote
import com.fenbevan.partner.data.model.TransferStatus
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Perevod s denezhnogo scheta Fenbevan partnëru.
 * Parol' operatsii ne khranitsya. */
@Composable
fun FenbevanTransferScreen(onBack: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val api = RetrofitClient.apiService
    val scope = rememberCoroutineScope()
    // The holders are kept beside their delegated vars because the helper calls need the
    // MutableState objects themselves. password and recipientHint are only read here, so they need
    // only the delegate.
    val loginState = remember { mutableStateOf("") }
    var login by loginState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    // The password lives only in this state. It is capped at 200 characters and cleared before the
    // confirm call and when returning to edit.
    var password by remember { mutableStateOf("") }
    var recipientHint by remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // busy starts true, so every input stays disabled until the initial latest-transfer check
    // finishes.
    val busyState = remember { mutableStateOf(true) }
    var busy by busyState
    val quoteState = remember { mutableStateOf<TransferQuote?>(null) }
    var quote by quoteState
    val resultState = remember { mutableStateOf<TransferStatus?>(null) }
    var result by resultState

    // Keyed on Unit, so it runs once per entry into composition. A "ready" reply leaves result
    // null and shows the form; any other status, for example "pending", opens the result view.
    LaunchedEffect(Unit) {
        try {
            val latest = api.transferLatest()
            if (latest.status != "ready") result = latest
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error = "Не удалось проверить предыдущие переводы. Вернитесь и откройте экран снова."
            // A local "unavailable" status with no id hides the form and offers no recheck button,
            // since that button needs an id.
            result = TransferStatus(id = null, status = "unavailable")
        } finally {
            // Runs after success, failure and cancellation alike, so busy cannot stay stuck at
            // true.
            busy = false
        }
    }

    // Restarts on every login change and cancels the previous run, so the 550 ms delay acts as a
    // debounce. The hint is cleared first so a stale name never sits next to a changed login.
    LaunchedEffect(login) {
        recipientHint = ""
        // Logins shorter than 3 characters after trimming, such as "ab ", are not looked up.
        // Nothing is looked up once a quote or result is shown.
        if (login.trim().length < 3 || quote != null || result != null) return@LaunchedEffect
        delay(550)
        try {
            val p = api.transferRecipient(login.trim())
            recipientHint = "${p.fullname} · ID ${p.id}"
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            recipientHint = "Проверьте логин: получатель не найден или Fenbevan недоступен"
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Back is blocked while busy, so the screen and its scope are not left in the middle of a
        // request.
        TextButton(onClick = { if (!busy) onBack() }, enabled = !busy) { Text("← Назад") }
        Text("Перевод партнёру", style = MaterialTheme.typography.headlineMedium)
        Text("С денежного счёта Fenbevan · ₽", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())

        // Local copies let the branches smart-cast the nullable state. result is checked before
        // quote, so a result hides the review even if a quote is still set.
        val res = result
        val q = quote
        if (res != null) {
            Text(
                when (res.status) {
                    "succeeded" -> "Fenbevan подтвердил перевод"
                    "failed" -> "Перевод отклонён Fenbevan"
                    "unavailable" -> "Статус временно недоступен"
                    else -> "Проверьте результат в Fenbevan"
                },
                style = MaterialTheme.typography.titleLarge
            )
            // Any status other than the three known ones counts as unconfirmed and gets the
            // warning not to repeat the transfer.
            if (res.status !in listOf("succeeded", "failed", "unavailable")) {
                Text(
                    "Нет окончательного подтверждения. Не повторяйте перевод: проверьте историю в официальном кабинете и обратитесь в поддержку приложения, если статус не уточняется."
                )
                // The recheck is only offered when the status carries an id.
                res.id?.let { id ->
                    Text("Номер проверки: $id", style = MaterialTheme.typography.bodySmall)
                    Button(
                        onClick = {
                            busy = true
                            scope.launch {
                                try {
                                    // The new status replaces result, so a final status removes
                                    // the warning and this button on recomposition.
                                    result = api.transferStatus(id)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (_: Exception) {
                                    error = "Не удалось проверить статус перевода"
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy
                    ) { Text("Повторить проверку статуса") }
                }
            }
            Button(onClick = onBack, enabled = !busy) { Text("К счёту") }
        } else if (q != null) {
            Text("Проверьте получателя", style = MaterialTheme.typography.titleMedium)
            Text(q.recipient.fullname, style = MaterialTheme.typography.titleLarge)
            Text("${q.recipient.login} · ID ${q.recipient.id}")
            Text("Спишется: ${transferMoney(q.amount)}")
            // The fee is compared as text, so only the exact string "0.00" shows as free.
            Text(if (q.fee == "0.00") "Без комиссии" else "Комиссия: ${transferMoney(q.fee)}")
            Text("Получит партнёр: ${transferMoney(q.received)}")
            Text("Описание: ${q.note.ifBlank { "Без описания" }}")
            Text(
                "Подтверждение действует 5 минут. Пароль используется для этой операции и не сохраняется.",
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(if (q.mode == "finpasswd") "Финансовый пароль Fenbevan" else "Пароль аккаунта Fenbevan") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
            // The password is copied to pwd and the field cleared before launching, so it does not
            // stay in state while the request runs.
            Button(onClick = {
                val pwd = password
                password = ""; busy = true; error = ""
                // A failed confirmation is followed by a status check of the same transfer.
                scope.launch { confirmTransfer(api, q, pwd, resultState, quoteState, errorState, busyState) }
            }, enabled = !busy && password.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                Text("Подтвердить перевод ${transferMoney(q.amount)}")
            }
            // Only quote, password and error are reset, so the form comes back with login, amount
            // and note kept.
            TextButton(onClick = { quote = null; password = ""; error = "" }, enabled = !busy) {
                Text("Изменить получателя или сумму")
            }
        } else {
            // Input lengths are capped by truncation: login 100, amount 18 and note 200
            // characters.
            OutlinedTextField(
                value = login,
                onValueChange = { login = it.take(100) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Логин получателя в Fenbevan") },
                singleLine = true
            )
            if (recipientHint.isNotBlank()) Text(recipientHint, style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it.take(18) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Сумма, ₽") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
            OutlinedTextField(
                value = note,
                onValueChange = { note = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Описание") },
                singleLine = false,
                minLines = 2
            )
            Text("Следующий шаг — проверка ФИО, суммы и комиссии. Деньги отправятся только после подтверждения паролем.")
            // The button is enabled only with a non-blank login and amount; the note is optional.
            Button(onClick = {
                busy = true; error = ""
                // Login and amount are sent trimmed and the amount as text; the reply decides
                // whether it is valid.
                scope.launch { sendTransferPreview(api, loginState, amountState, noteState, quoteState, errorState, busyState) }
            }, enabled = !busy && login.isNotBlank() && amount.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text("Проверить получателя и сумму")
            }
        }

        // One error line serves all three stages. Preview and confirm clear it before they launch.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        // The external account page is opened through the platform URI handler. The button is
        // disabled while busy.
        TextButton(onClick = { uriHandler.openUri("https://fenbevan-global.com/office/transmit") }, enabled = !busy) {
            Text("Открыть кабинет Fenbevan")
        }
    }
}

/**
 * Parses the string as a BigDecimal and formats it with Russian grouping and exactly two fraction
 * digits. For example, "1234.5" becomes "1 234,50 ₽", with a space-like group separator.
 * Unparsable input such as "" or "abc" is caught and shown as "—".
 */
private fun transferMoney(amount: String): String = try {
    NumberFormat.getNumberInstance(Locale.forLanguageTag("ru")).apply {
        minimumFractionDigits = 2; maximumFractionDigits = 2
    }.format(BigDecimal(amount)) + " ₽"
} catch (_: Throwable) { "—" }
