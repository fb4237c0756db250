/*
 * Renders a partner's home dashboard and loads the data it shows. One effect fetches assistant
 * advice once. A second effect is keyed on a refresh counter and on the current date in the club's
 * time zone. It runs the profile, balances, today's tasks and dollar-rate requests concurrently,
 * then writes each result, or a per-source failure flag, into remembered state that the layout
 * below reads. Earlier values are never cleared, so a failed reload keeps showing the last good
 * data next to an error hint. Every navigation goes out through the callbacks as a route string.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenbevan.partner.data.api.DollarRate
import com.fenbevan.partner.data.api.OrganizerRepository
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.FenbevanBalances
import com.fenbevan.partner.data.model.FenbevanProfile
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.data.model.SubscriptionStatus
import com.fenbevan.partner.ui.theme.fenbevanBackground
import com.fenbevan.partner.ui.theme.fenbevanGreen
import com.fenbevan.partner.ui.theme.fenbevanSurface
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

@Composable
fun DashboardScreen(
    onNavigateToSection: (String) -> Unit,
    onNavigateToProfile: () -> Unit,
    userName: String,
    subscription: SubscriptionStatus,
    onManageSubscription: () -> Unit,
) {
    val context = LocalContext.current
    var assistantAdvice by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the advice loads once per entry into composition and is not fetched again
    // when the refresh button is pressed. Until it arrives the value stays null, and the focus
    // card shows its loading text. Any failure other than cancellation replaces the advice with
    // fixed fallback text.
    LaunchedEffect(Unit) {
        assistantAdvice = try {
            RetrofitClient.apiService.assistantAdvice().text
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving the screen ends the coroutine normally,
            // instead of storing the fallback text as if the request had failed.
            throw exception
        } catch (_: Exception) {
            "Выберите главное действие на сегодня — я помогу составить план."
        }
    }
    // A null value here means the data has not loaded yet. The failed flags are kept apart from
    // the data, so an earlier successful value can still be shown after a later reload fails.
    var profile by remember { mutableStateOf<FenbevanProfile?>(null) }
    var balances by remember { mutableStateOf<FenbevanBalances?>(null) }
    var tasks by remember { mutableStateOf<List<PlannerTask>?>(null) }
    var rate by remember { mutableStateOf<DollarRate?>(null) }
    var profileFailed by remember { mutableStateOf(false) }
    var pointsFailed by remember { mutableStateOf(false) }
    var tasksFailed by remember { mutableStateOf(false) }
    var rateFailed by remember { mutableStateOf(false) }
    // Starts true so the first frame already shows progress and disables the refresh button before
    // the loading effect has run.
    var isRefreshing by remember { mutableStateOf(true) }
    // Bumping this counter changes a key of the loading effect. Compose then cancels any run in
    // progress and starts the whole load again.
    var refreshRequest by remember { mutableIntStateOf(0) }
    val clubTimeZone = remember { TimeZone.getTimeZone("Asia/Irkutsk") }
    // Recomputed on every recomposition, not remembered. When the club's day rolls over, the next
    // recomposition changes this effect key and reloads the data. For example, at 17:00 UTC it is
    // already 01:00 of the next day in Asia/Irkutsk, which is UTC+8.
    val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
        timeZone = clubTimeZone
    }.format(Date())
    // Runs again whenever the refresh counter or the club-zone date string changes.
    LaunchedEffect(refreshRequest, todayDate) {
        // Only the flags are reset. The profile, balances, tasks and rate from the previous run
        // stay visible while the new requests are in flight.
        isRefreshing = true
        profileFailed = false
        pointsFailed = false
        tasksFailed = false
        rateFailed = false
        // coroutineScope returns only after all four async children finish. runCatching turns each
        // child's failure into a Result, so one failed request does not cancel the others.
        coroutineScope {
            val profileRequest = async { runCatching { RetrofitClient.apiService.fenbevanProfile() } }
            val pointsRequest = async { runCatching { RetrofitClient.apiService.fenbevanBalances() } }
            // Tasks are requested for todayDate in yyyy-MM-dd form, computed in the club's zone
            // rather than the device's.
            val tasksRequest = async { runCatching { RetrofitClient.apiService.getTasksByDay(todayDate).items } }
            val rateRequest = async {
                runCatching {
                    // Only this call is moved to Dispatchers.IO. The three API calls run on the
                    // effect's own dispatcher.
                    withContext(Dispatchers.IO) { OrganizerRepository.dollar(context) }
                }
            }
            // The awaits run in a fixed order, but the requests themselves already run in
            // parallel. The order only decides when each state write happens.
            profileRequest.await()
                .onSuccess { profile = it }
                .onFailure { exception ->
                    profileFailed = true
                    // runCatching also catches CancellationException, so it has to be rethrown
                    // here for cancellation to reach the effect. The flag is set first, but a
                    // restarted run resets it.
                    if (exception is CancellationException) throw exception
                }
            pointsRequest.await()
                .onSuccess { balances = it }
                .onFailure { exception ->
                    pointsFailed = true
                    if (exception is CancellationException) throw exception
                }
            tasksRequest.await()
                .onSuccess { tasks = it }
                .onFailure { exception ->
                    tasksFailed = true
                    if (exception is CancellationException) throw exception
                }
            rateRequest.await()
                .onSuccess { rate = it }
                .onFailure { exception ->
                    rateFailed = true
                    if (exception is CancellationException) throw exception
                }
        }
        // Reached only after all four results are handled. If the run is cancelled this line is
        // skipped, and the restarted run sets the flag to true again anyway.
        isRefreshing = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(fenbevanBackground)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "FENBEVAN PARTNER",
                    color = fenbevanGreen,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    "Мой бизнес",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Formatted in the device's default time zone, not clubTimeZone, with the full
                // Russian month and weekday names. Near midnight this header can show a different
                // day from the one the tasks were loaded for.
                Text(
                    SimpleDateFormat(
                        "d MMMM, EEEE",
                        Locale.forLanguageTag("ru"),
                    ).format(Date()),
                    color = fenbevanTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Disabled while a load runs, so a tap cannot cancel and restart a refresh that is
            // already in progress.
            IconButton(
                onClick = { refreshRequest += 1 },
                enabled = !isRefreshing,
            ) {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = "Обновить данные следующего дня клуба",
                )
            }
        }
        // This bar and the one inside the profile card both show during a refresh.
        if (isRefreshing) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        SubscriptionBadge(subscription, onManageSubscription)
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = fenbevanSurface)
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The partner API gives no avatar, so the bitmap is drawn from userName and
                    // regenerated only when it changes.
                    val bitmap = remember(userName) {
                        generatedAvatarBitmap(userName, 72)
                    }
                    // The 72-pixel bitmap is scaled to 52 dp and clipped to a circle. The disc
                    // already fills the bitmap, so the clip mainly trims the scaled edge.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Аватар партнёра",
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // Priority is: a non-blank fullname, then userName, then the fixed
                        // fallback. A delegated state property can't be smart-cast, so the value
                        // is read again with !! after the check.
                        Text(
                            if (profile?.fullname?.isNotBlank() == true) {
                                profile!!.fullname!!
                            } else {
                                // A blank userName falls back to the fixed partner label as well.
                                userName.ifBlank { "Партнёр FenbeVan" }
                            },
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                if (isRefreshing) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // Copied to a local val so the checks and text below all read one value.
                val points = balances
                // && binds tighter than ||, so this reads as profileFailed || (pointsFailed &&
                // points == null). A failed profile hides balances even when they loaded. A failed
                // balances reload with older balances still in state keeps showing them.
                if (profileFailed || pointsFailed && points == null) {
                    Text(
                        "Не удалось загрузить полные данные профиля",
                        color = fenbevanTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // The balances carry no time zone label, so the MSK{+5} text is shown.
                    Text(
                        "Начисление для часового пояса MSK{+5} · часовой пояс клуба UTC+8",
                        color = fenbevanTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Text("Деньги", color = fenbevanTextSecondary)
                            // Before the first load, or with no balances, this shows 0 followed by
                            // an empty currency, because the fields fall back to 0 and orEmpty().
                            Text(
                                "${points?.money ?: 0} ${points?.currency.orEmpty()}"
                            )
                        }
                        Column(Modifier.weight(1f)) {
                            Text("Купоны", color = fenbevanTextSecondary)
                            Text(
                                "${points?.coupons ?: 0}",
                                color = fenbevanGreen
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth()) {
                        Text("Путешествия", color = fenbevanTextSecondary)
                        Spacer(Modifier.weight(1f))
                        Text("${points?.travel ?: 0}")
                    }
                }
                // The cabinet and the transfer are reached from the balances.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = { onNavigateToSection("fenbevan_account") }, content = ComposableSingletonsDashboardScreen.cabinetButtonLabel)
                    Button(onClick = { onNavigateToSection("fenbevan_transfer") }, content = ComposableSingletonsDashboardScreen.transferButtonLabel)
                }
            }
        }
        // The whole card opens the "ai" route. The advice text is cut to two lines with an
        // ellipsis.
        Card(
            onClick = { onNavigateToSection("ai") },
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = fenbevanSurface)
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Сегодня: фокус дня",
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.weight(1f))
                    AssistChip(
                        onClick = {},
                        label = { Text("ИИ") },
                        leadingIcon = { Icon(Icons.Filled.AutoAwesome, null) }
                    )
                }
                Text(
                    assistantAdvice ?: "Загружаю подсказку…",
                    color = fenbevanTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                "Органайзер",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            TextButton(
                onClick = { onNavigateToSection("planner") },
            ) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = "Добавить запись в органайзер",
                )
                Spacer(Modifier.width(6.dp))
                Text("Добавить")
            }
        }
        Card(
            onClick = { onNavigateToSection("planner") },
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = fenbevanSurface),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = fenbevanGreen,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Серверный общий список",
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Shows at most the first three tasks, with null treated as an empty list. Tasks
                // from an earlier load stay listed even when the latest load failed, and the error
                // text appears under them.
                tasks.orEmpty().take(3).forEach { task -> PlannerPreviewRow(task) }
                // The failure message takes priority. Otherwise a null or empty list shows the
                // no-tasks text, which also appears during the first load before any tasks arrive.
                if (tasksFailed) {
                    Text(
                        "Не удалось загрузить сегодняшние задачи. Запустите обновление ещё раз.",
                        color = Color(0xFFFFB74D),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (tasks.isNullOrEmpty()) {
                    Text(
                        "Задач на сегодня пока нет",
                        color = fenbevanTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "Откройте серверный список →",
                    color = fenbevanGreen,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // IntrinsicSize.Min, together with fillMaxHeight on both children, makes the weather tile
        // and the rate card the same height. The rate card is at least 206 dp tall.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            WeatherTile(Modifier.weight(1f).fillMaxHeight())
            Card(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .defaultMinSize(minHeight = 206.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = fenbevanSurface)
            ) {
                Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Read once into a local val so it can be smart-cast for the text below.
                    val currentRate = rate
                    Text("USD / RUB", color = fenbevanTextSecondary, style = MaterialTheme.typography.labelMedium)
                    // The spinner appears only when no rate has ever loaded. During a later
                    // refresh the old number stays on screen.
                    if (isRefreshing && currentRate == null) {
                        CircularProgressIndicator(Modifier.size(26.dp), color = fenbevanGreen)
                        Text("Загрузка", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    } else {
                        // The Russian locale uses a comma as decimal separator, so a rate of 92.5
                        // is shown as 92,50. Without a rate the text is a dash.
                        Text(
                            currentRate?.let { "%.2f".format(Locale.forLanguageTag("ru"), it.rubles) } ?: "—",
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The checks run in order. A running refresh wins, then a loaded rate shows
                    // its source and date, then a failure shows the retry hint, and otherwise the
                    // default source label is shown.
                    Text(
                        when {
                            isRefreshing -> "Обновляем…"
                            currentRate != null -> "${currentRate.source} · ${currentRate.date}"
                            rateFailed -> "Повторить обновление"
                            else -> "ЦБ РФ"
                        },
                        color = fenbevanTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // With no rate from the feed or its mirror, the whole dashboard load is retried.
                    if (rateFailed && currentRate == null && !isRefreshing) {
                        // Increments the same counter as the header button, so profile, balances
                        // and tasks are reloaded too, not just the rate.
                        TextButton(onClick = { refreshRequest += 1 }, content = ComposableSingletonsDashboardScreen.retryButtonLabel)
                    }
                }
            }
        }
        Text(
            "Инструменты",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        // Rebuilt on each recomposition. The route of each item is what the card's click passes to
        // onNavigateToSection.
        val sections = listOf(
            SectionItem(
                "Партнёры",
                "Найти контакт",
                Icons.Filled.People,
                "partner",
            ),
            SectionItem(
                "Склад",
                "Товары и поступления",
                Icons.Filled.Inventory2,
                "stock",
            ),
            SectionItem(
                "Сервисные центры",
                "Адреса и контакты",
                Icons.Filled.LocationOn,
                "service_centers",
            ),
            SectionItem(
                "Мой ассистент",
                "Ваши данные, планы и развитие",
                Icons.Filled.SmartToy,
                "ai",
            )
        )
        // chunked(2) turns the four sections into two rows of two cards, and weight(1f) splits
        // each row evenly.
        sections.chunked(2).forEach { columns ->
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                columns.forEach { column ->
                    Card(
                        onClick = { onNavigateToSection(column.route) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = fenbevanSurface)
                    ) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The title doubles as the icon's content description.
                            Icon(
                                column.icon,
                                column.title,
                                tint = fenbevanGreen,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                column.title,
                                fontWeight = FontWeight.Bold,
                                fontSize = 15.sp,
                            )
                            Text(
                                column.description,
                                color = fenbevanTextSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
        // align is available here because this button sits directly in the outer Column's scope.
        TextButton(
            onClick = onNavigateToProfile,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            Text("Профиль и настройки")
            Spacer(Modifier.width(6.dp))
            Icon(
                Icons.Filled.ArrowForward,
                contentDescription = "Открыть профиль и настройки",
            )
        }
    }
}

// One of today's tasks on the dashboard: its time and title.
@Composable
private fun PlannerPreviewRow(task: PlannerTask) {
    // Kept to one line. A long title is cut with an ellipsis after the time.
    Text("${task.taskTimeAsString()} · ${task.title}", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// A round avatar for the seed: one solid disc whose hue comes from the seed.
private fun generatedAvatarBitmap(seed: String, size: Int): Bitmap {
    // ARGB_8888 keeps the pixels outside the disc transparent, since only the circle is painted.
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Kotlin's mod returns 0 to 359 for a negative hash code, where % would give a negative
        // hue. For example, a hash of -7 gives hue 353. Saturation and brightness are fixed, and
        // String.hashCode is deterministic, so the same name always gets the same colour.
        color = android.graphics.Color.HSVToColor(floatArrayOf(seed.hashCode().mod(360).toFloat(), 0.55f, 0.8f))
    }
    // The centre and the radius are both half the size, so the disc touches every edge. At size 72
    // that is a radius of 36 around (36, 36).
    Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint)
    return bitmap
}
