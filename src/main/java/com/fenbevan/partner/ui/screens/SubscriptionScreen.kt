/*
 * Gates the app behind a subscription check: MainScreen fetches the subscription status from the
 * API, keeps it fresh and chooses what to show. An admin can get the admin panel, an active user
 * gets the dashboard under a header bar, and anyone else gets a landing page that explains the
 * offer and lets a non-admin attach and submit a payment receipt. Every reload goes through one
 * integer key, and incrementing it restarts the fetch effect. The key is bumped by a one-minute
 * ticker, by the global subscription-required flag and by the landing page's buttons. The landing
 * page gets status, error and callbacks from MainScreen and keeps only its own upload state.
 */
package com.fenbevan.partner.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.PushNavigation
import com.fenbevan.partner.PushRegistration
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.SubscriptionStatus
import com.fenbevan.partner.ui.theme.fenbevanGold
import com.fenbevan.partner.ui.theme.fenbevanSurface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    userName: String,
    onLogout: () -> Unit,
    onSubscriptionPanelVisible: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // Null means not loaded yet, being reloaded, or failed; statusError tells the last case apart.
    var status by remember { mutableStateOf<SubscriptionStatus?>(null) }
    var statusError by remember { mutableStateOf<String?>(null) }
    // Bumping this value is the only way a fetch starts; the effect keyed on it restarts,
    // cancelling any fetch still in flight.
    var reloadKey by remember { mutableIntStateOf(0) }
    // True while an active user has chosen to view the landing page instead of the dashboard.
    var manageSubscription by remember { mutableStateOf(false) }
    var showAdminPanel by remember { mutableStateOf(false) }
    val subscriptionRequired by RetrofitClient.subscriptionRequired.collectAsState()
    val pendingPush by PushNavigation.pending.collectAsState()

    // Reports to the host whether either management panel is open, and runs again whenever either
    // flag changes. Before each rerun and when the screen leaves composition, onDispose sends
    // false, so the host is never left holding a stale true.
    DisposableEffect(showAdminPanel, manageSubscription) {
        onSubscriptionPanelVisible(showAdminPanel || manageSubscription)
        onDispose { onSubscriptionPanelVisible(false) }
    }

    // Keyed on is_admin as well, so a push that arrives before the status loads is handled once
    // the fetch finishes. Until then it stays pending. For a non-admin the push is cleared but
    // nothing opens.
    LaunchedEffect(pendingPush, status?.is_admin) {
        val push = pendingPush ?: return@LaunchedEffect
        if (push.type == "subscription_request" && status != null) {
            if (status?.is_admin == true) {
                manageSubscription = false
                showAdminPanel = true
            }
            PushNavigation.pending.value = null
        }
    }

    // Disabled while the admin panel is shown, so back presses there are left to other handlers.
    BackHandler(enabled = manageSubscription && !showAdminPanel) {
        manageSubscription = false
    }

    LaunchedEffect(reloadKey) {
        try {
            // On success the error is cleared and the global subscription-required flag is reset
            // to false. The reset is what lets the effect keyed on that flag fire again the next
            // time it turns true.
            status = RetrofitClient.apiService.subscriptionStatus()
            statusError = null
            RetrofitClient.subscriptionRequired.value = false
            // Stores the admin flag locally; a failed fetch leaves the previous stored value
            // untouched.
            context.getSharedPreferences("fenbevan_prefs", android.content.Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_admin", status?.is_admin == true)
                .apply()
            // Push registration happens only for an active subscription, and it repeats on every
            // successful reload.
            if (status?.active == true) PushRegistration.register(context)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Dropping the status makes the UI fall back to the landing page with the error
            // instead of showing stale data.
            status = null
            statusError = "Не удалось проверить подписку. Повторите попытку."
        }
    }

    // Re-check the subscription once a minute.
    LaunchedEffect(Unit) {
        // Runs for as long as MainScreen is composed; each tick replaces any fetch still running.
        while (true) {
            delay(60_000)
            reloadKey += 1
        }
    }
    LaunchedEffect(subscriptionRequired) {
        if (subscriptionRequired) {
            // Clearing status first drops the user to the landing page at once, before the new
            // fetch finishes.
            status = null
            reloadKey += 1
        }
    }

    when {
        // Branch order matters. The admin panel needs a confirmed admin status, so while status is
        // null (for example during a reload), even with showAdminPanel set, control falls through
        // to the landing page and its progress bar.
        showAdminPanel && status?.is_admin == true -> SubscriptionAdminScreen(onBack = { showAdminPanel = false })
        // The status!! uses below depend on this branch being taken only when status is non-null.
        status?.active == true && !manageSubscription -> Column(Modifier.fillMaxSize()) {
            Surface(color = fenbevanSurface.copy(alpha = 0.9f), tonalElevation = 2.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        if (status!!.is_admin) "Администратор" else "Подписка активна",
                        modifier = Modifier.weight(1f).padding(vertical = 16.dp),
                        color = fenbevanGold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    TextButton(onClick = { manageSubscription = true }) { Text("Подписка") }
                    if (status!!.is_admin) {
                        TextButton(onClick = { showAdminPanel = true }) { Text("Админ-панель") }
                    }
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The trailing lambda lets the dashboard open the subscription page.
                ActiveMainScreen(userName, onLogout, status!!) { manageSubscription = true }
            }
        }
        else -> SubscriptionLanding(
            userName = userName,
            status = status,
            statusError = statusError,
            onRefresh = { reloadKey += 1 },
            onLogout = onLogout,
            onBack = if (status?.active == true) {{ manageSubscription = false }} else null,
        )
    }
}

/**
 * Shows the offer, the current status and the receipt upload flow. It reports every reload request
 * through onRefresh and never fetches status itself.
 */
@Composable
private fun SubscriptionLanding(
    userName: String,
    status: SubscriptionStatus?,
    statusError: String?,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onBack: (() -> Unit)?,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var isSubmitting by remember { mutableStateOf(false) }
    var uploadError by remember { mutableStateOf<String?>(null) }
    // Holds the picked image as a string; it stays null until loadPickedImage reports a value
    // through its callback.
    var selectedImageUri by remember { mutableStateOf<String?>(null) }
    // A null uri means the user cancelled the picker and is ignored. Otherwise the image is loaded
    // in a coroutine, and the result arrives through the two setter callbacks.
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            coroutineScope.launch {
                loadPickedImage(context, uri, { selectedImageUri = it }, { uploadError = it })
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("FENBEVAN PARTNER", color = fenbevanGold, style = MaterialTheme.typography.labelLarge)
        Text("$userName, ваш следующий уровень", style = MaterialTheme.typography.headlineLarge)
        Text(
            "Меньше рутины. Больше внимания партнёрам.",
            style = MaterialTheme.typography.titleMedium,
        )
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    "Очередь сделок с сортировкой по сроку реакции и прозрачной эскалацией",
                    "Профили подтянутся автоматически из публичных ссылок",
                    "Сделка — ссылка + PIN, без регистрации на vc.ru",
                    "Фиксированные 10% от публичной схемы VC",
                    "Фиксированные 6,5% без тарифной лестницы",
                    "Статусы, документы и выплаты в одном месте",
                    "Прогнозируемый ежемесячный заработок",
                    "Одна цель: закрывать как на валовом, но через GL-канал",
                ).forEach { benefit ->
                    Text("✓ $benefit", color = fenbevanGold, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        statusError?.let { message ->
            Text(message, color = MaterialTheme.colorScheme.error)
        }
        // The bar appears only while neither status nor error is present, that is during the first
        // load or after status was cleared for a reload.
        if (status == null && statusError == null) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (status != null) {
            // Admins see no payment section at all.
            if (status.is_admin) {
                Text("Ваш аккаунт администратора имеет доступ без оплаты.")
            } else {
                status.expires_at?.let { Text("Подписка до: $it (UTC)") }
                Text("Оформление подписки", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Онлайн-оплата картой сейчас недоступна. Доступен перевод по СБП с подтверждением администратором.",
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    "Переведите 199 ₽ через СБП по номеру:\n+7 900 000-00-00\nАльфа-Банк\nАнна Петровна С.",
                )
                Text(
                    "Перед переводом проверьте получателя в приложении банка. После оплаты прикрепите чек. Подписка включится после сверки поступления.",
                )
                // A pending request hides the upload controls, so a second receipt cannot be sent
                // while one awaits review. A rejected request shows a warning and brings the
                // controls back, and no request at all shows the controls plainly.
                if (status.request?.status == "pending") {
                    Text(
                        "Чек отправлен. Заявка ожидает проверки.",
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    if (status.request?.status == "rejected") {
                        Text(
                            "Заявка отклонена. Проверьте чек и реквизиты.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Disabled during submission so the selected image cannot change mid-upload.
                    OutlinedButton(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting,
                        onClick = { imagePicker.launch("image/*") },
                    ) {
                        Text(if (selectedImageUri == null) "Добавить картинку с устройства" else "Выбрать другую картинку")
                    }
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = selectedImageUri != null && !isSubmitting,
                        onClick = {
                            val uri = selectedImageUri
                            if (uri != null) {
                                // Setting the flag before launching disables both buttons at once,
                                // so a double tap cannot start two uploads. submitReceipt gets
                                // setters so it can reset the image, error and flag itself, plus
                                // onRefresh so it can trigger a status reload.
                                isSubmitting = true
                                uploadError = null
                                coroutineScope.launch {
                                    submitReceipt(
                                        uri,
                                        onRefresh,
                                        { selectedImageUri = it },
                                        { uploadError = it },
                                        { isSubmitting = it },
                                    )
                                }
                            }
                        },
                    ) { Text(if (isSubmitting) "Отправка…" else "Отправить на проверку") }
                }
            }
        }
        uploadError?.let { Text(it) }
        // Refresh and logout are locked during submission, but the back button is not.
        TextButton(onClick = onRefresh, enabled = !isSubmitting) { Text("Обновить статус") }
        onBack?.let { TextButton(onClick = it) { Text("Назад к дашборду") } }
        TextButton(onClick = onLogout, enabled = !isSubmitting) { Text("Выйти") }
    }
}
