/*
 * Renders a personal assistant chat screen that loads coach settings and paged conversation
 * history from the API. From it the user can send messages, toggle scheduled support
 * notifications, page back through older turns and clear the history. All screen state lives in
 * AiChatScreen as Compose state, and network calls run in its composition-bound coroutine scope
 * and write their results back into that state. The busy flags sending, savingSettings and
 * loadingMore disable conflicting controls while a request is in flight. Each server turn is
 * expanded into a user message and an assistant message, which are listed after a single header
 * item so that list indices stay predictable.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbevan.partner.R
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.CoachPreferences
import com.fenbevan.partner.data.model.CoachSettings
import com.fenbevan.partner.data.model.CoachTurn
import com.fenbevan.partner.ui.theme.FenbevanBackground
import com.fenbevan.partner.ui.theme.FenbevanGreen
import com.fenbevan.partner.ui.theme.FenbevanSurface
import com.fenbevan.partner.ui.theme.FenbevanSurfaceLight
import com.fenbevan.partner.ui.theme.FenbevanTextSecondary
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Splits one stored turn into two bubbles, user first and then assistant, and suffixes the turn id
 * so both get distinct list keys. For example, turn 42 yields keys "42:u" and "42:a", and these
 * stay unique as long as turn ids do.
 */
internal fun CoachTurn.messages(): List<CoachMessage> =
    listOf(
        CoachMessage("$id:u", user_text, true),
        CoachMessage("$id:a", assistant_text, false),
    )

@Composable
fun AiChatScreen() {
    // The draft text survives configuration changes through rememberSaveable, while the loaded
    // conversation uses plain remember and is fetched again by the load effect when the state is
    // recreated.
    val messageState = rememberSaveable { mutableStateOf("") }
    var message by messageState
    val messagesState = remember { mutableStateOf<List<CoachMessage>>(emptyList()) }
    var messages by messagesState
    var settings by remember { mutableStateOf<CoachSettings?>(null) }
    var loaded by remember { mutableStateOf(false) }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    var savingSettings by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var hasMore by remember { mutableStateOf(false) }
    // Paging cursor holding the id of the oldest loaded turn; it is passed to coachHistory to
    // fetch the page before it.
    var beforeId by remember { mutableStateOf<Long?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Incrementing this restarts the load effect below, which is how the retry button reloads
    // everything.
    var retryVersion by remember { mutableIntStateOf(0) }
    var reset by remember { mutableStateOf(false) }
    // The last text sent and its request id are saveable, so a resend of the same text after
    // recreation still reuses the id.
    val pendingTextState = rememberSaveable { mutableStateOf("") }
    var pendingText by pendingTextState
    val pendingRequestIdState = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var pendingRequestId by pendingRequestIdState
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Incrementing this triggers the scroll-to-bottom effect, both after the initial load and,
    // through the state holder passed to sendAiChatMessage, from outside this function.
    val scrollVersionState = remember { mutableIntStateOf(0) }
    var scrollVersion by scrollVersionState
    val api = RetrofitClient.apiService

    // Runs on first composition and again on each retry. Settings are fetched before history, so a
    // failure in either leaves loaded false, which keeps the input, reset and send controls
    // disabled.
    LaunchedEffect(retryVersion) {
        loaded = false
        error = null
        try {
            settings = api.coachSettings()
            val history = api.coachHistory()
            messages = history.items.flatMap { it.messages() }
            // The code treats the first item as the oldest turn: older pages are prepended to the
            // list and the cursor always becomes a page's first id.
            beforeId = history.items.firstOrNull()?.id
            hasMore = history.has_more
            loaded = true
            scrollVersion++
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error = "Не удалось загрузить личную историю. Проверьте подключение и обновление сервера."
        }
    }

    LaunchedEffect(scrollVersion) {
        // Index 0 is the history-control item, so the last message sits at messages.size.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(FenbevanBackground)
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ai_avatar),
                contentDescription = null,
                modifier = Modifier.size(42.dp).clip(CircleShape),
            )
            Column(
                Modifier.weight(1f).padding(start = 12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Мой ассистент",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Before settings arrive a generic subtitle is shown; afterwards the display name
                // is combined with a phrase chosen by whether any messages are loaded.
                Text(
                    text = settings?.let {
                        "${it.display_name}, ${if (messages.isEmpty()) "начнём с вашего плана" else "продолжим наш разговор"}"
                    } ?: "Ваши данные, планы и развитие",
                    style = MaterialTheme.typography.bodySmall,
                    color = FenbevanTextSecondary,
                )
            }
            // Clearing is blocked while a send, settings save or page load is running, so the
            // reset cannot interleave with them.
            IconButton(onClick = { reset = true }, enabled = loaded && !sending && !savingSettings && !loadingMore) {
                // Content of the reset button.
                ComposableSingletonsAiChatScreenKt.deleteHistoryIconLambda()
            }
        }

        settings?.let { current ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(FenbevanSurface, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text("Поддержка 3 раза в день", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "09:00 · 14:00 · 19:00, Иркутск",
                        style = MaterialTheme.typography.bodySmall,
                        color = FenbevanTextSecondary,
                    )
                }
                // The switch shows the server value rather than flipping optimistically; settings
                // change only to the push_enabled value returned by the server, with the other
                // fields copied from the snapshot taken when the switch was toggled.
                Switch(
                    current.push_enabled,
                    enabled = !savingSettings && !sending,
                    onCheckedChange = { enabled ->
                        savingSettings = true
                        error = null
                        scope.launch {
                            runCatching { api.coachPreferences(CoachPreferences(enabled)) }
                                .onSuccess { updated -> settings = current.copy(push_enabled = updated.push_enabled) }
                                .onFailure { error = "Не удалось сохранить настройку поддержки." }
                            // Cleared after both success and failure, so the switch and send
                            // button are enabled again either way.
                            savingSettings = false
                        }
                    },
                )
            }
        }

        Text(
            "История хранится в вашем аккаунте. Для ответа DeepSeek получает диалог, краткую память и задачи без полей контактов и заметок.",
            color = FenbevanTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // These three lines give the load states: progress while loading, the error text, and a
        // retry button only when the initial load failed. Errors from later actions share the same
        // text slot but get no retry button.
        if (!loaded && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        if (!loaded && error != null) TextButton({ retryVersion++ }) { Text("Повторить") }
        // Item layout is one header at index 0, then two items per turn, then an optional typing
        // indicator. For example, 3 turns give 6 messages at indices 1 to 6, so scrolling to
        // messages.size lands on the last message.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().background(FenbevanSurface, RoundedCornerShape(16.dp)),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both the older-messages button and the empty-state prompt live in this one item, so
            // message indices are offset by exactly one whatever is shown.
            item(key = "history-control") {
                if (hasMore) {
                    TextButton(
                        onClick = {
                            loadingMore = true
                            error = null
                            scope.launch {
                                runCatching { api.coachHistory(beforeId) }
                                    .onSuccess { page ->
                                        messages = page.items.flatMap { it.messages() } + messages
                                        // An empty page sets the cursor to null.
                                        beforeId = page.items.firstOrNull()?.id
                                        hasMore = page.has_more
                                    }
                                    .onFailure { error = "Не удалось загрузить предыдущие сообщения." }
                                loadingMore = false
                            }
                        },
                        enabled = !loadingMore && !sending && !savingSettings,
                    ) {
                        Text(if (loadingMore) "Загрузка…" else "Предыдущие сообщения")
                    }
                }
                if (loaded && messages.isEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("С чего начнём?", fontWeight = FontWeight.Bold)
                        Text(
                            "Помогу расставить приоритеты, подготовить звонок и спланировать встречи.",
                            color = FenbevanTextSecondary,
                        )
                        // The suggestion only fills the input field; the user still has to press
                        // send.
                        TextButton({ message = "Проанализируй мой планер и предложи 3 посильных шага на сегодня" }) {
                            Text("Проанализируй мой планер")
                        }
                    }
                }
            }
            // Keys come from CoachMessage.key, which must be unique across the whole list or the
            // lazy list will fail on duplicates.
            items(messages, key = { it.key }) { item ->
                CoachBubble(item)
            }
            if (sending) item(key = "sending") {
                Text("Печатает…", color = FenbevanTextSecondary)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                modifier = Modifier.weight(1f),
                enabled = loaded && !sending,
                placeholder = { Text("Напишите сообщение") },
                supportingText = { if (message.length > 3800) Text("${message.length}/4000") },
                maxLines = 4,
            )
            // The 4000 limit applies to the trimmed text, so surrounding whitespace does not count
            // toward it; blank drafts can never be sent.
            val canSend = loaded && !sending && !savingSettings && !loadingMore && message.isNotBlank() && message.trim().length <= 4000
            FilledIconButton(
                enabled = canSend,
                onClick = {
                    val text = message.trim()
                    // A resend of the same text keeps its request id.
                    if (text != pendingText) {
                        // New text gets a fresh request id. For example, if sending "hi" fails,
                        // sending "hi" again reuses the id, while sending "hello" creates a new
                        // one.
                        pendingText = text
                        pendingRequestId = UUID.randomUUID().toString()
                    }
                    sending = true
                    error = null
                    scope.launch {
                        // The state holders themselves are passed rather than their values, so the
                        // call can write the reply, clear the draft, request a scroll and reset
                        // sending after this handler has returned.
                        sendAiChatMessage(api, text, pendingRequestIdState, messagesState, messageState, pendingTextState, scrollVersionState, errorState, sendingState)
                    }
                },
            ) {
                if (sending) {
                    CircularProgressIndicator(Modifier.size(22.dp))
                } else {
                    Icon(Icons.Default.Send, "Отправить")
                }
            }
        }
    }

    // Confirming clears the history on the server. Only on success are the list, the paging cursor
    // and the pending request reset, so the next send is not treated as a resend. savingSettings
    // doubles as the busy flag here, disabling the switch and send button during the clear.
    if (reset) AlertDialog(
        onDismissRequest = { reset = false },
        confirmButton = {
            TextButton(
                onClick = {
                    reset = false
                    savingSettings = true
                    error = null
                    scope.launch {
                        runCatching { api.clearCoachHistory() }
                            .onSuccess {
                                messages = emptyList()
                                hasMore = false
                                beforeId = null
                                pendingText = ""
                                pendingRequestId = UUID.randomUUID().toString()
                            }
                            .onFailure { error = "Не удалось начать диалог заново." }
                        savingSettings = false
                    }
                },
            ) { Text("Начать заново") }
        },
        dismissButton = { TextButton({ reset = false }) { Text("Отмена") } },
        title = { Text("Новый диалог") },
        text = { Text("Сбросить историю диалога?") },
    )
}

/**
 * Draws one message as a bubble at most 300dp wide: user messages are right-aligned on green with
 * black text, and assistant messages are left-aligned on the light surface with white text.
 */
@Composable
internal fun CoachBubble(message: CoachMessage) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .widthIn(max = 300.dp)
                .background(
                    if (message.isUser) FenbevanGreen else FenbevanSurfaceLight,
                    RoundedCornerShape(16.dp),
                )
                .padding(14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(message.text, color = if (message.isUser) Color.Black else Color.White, fontSize = 15.sp)
        }
    }
}
