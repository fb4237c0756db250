package com.fenbevan.partner

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.ui.screens.AuthScreen
import com.fenbevan.partner.ui.screens.MainScreen
import com.fenbevan.partner.ui.screens.SplashScreen
import com.fenbevan.partner.ui.theme.FenbevanPartnerTheme
import com.fenbevan.partner.ui.theme.fenbevanBackground
import kotlinx.coroutines.launch

/**
 * Single activity that picks splash, main screen or login from local state and the session flows
 * of RetrofitClient, and passes push taps on through PushNavigation.
 */
class MainActivity : ComponentActivity() {

    /** Берём тип тапа с пуша (если есть) и кладём в [PushNavigation]. */
    private fun readPush(intent: Intent?) {
        // Launches without a push type leave any pending target untouched.
        val type = intent?.getStringExtra("push_type") ?: return
        // Неизвестный тип пуша отбрасываем.
        if (type !in setOf("planner", "service_center", "coach", "subscription_request")) return
        // push_date принимаем только в виде строго 4-2-2 цифр. Невалидную дату
        // выбрасываем, а тип всё равно навигируем.
        val date = intent.getStringExtra("push_date")?.takeIf {
            it.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))
        }
        // The date is null when missing or malformed, so consumers must handle a target with a
        // type but no date.
        PushNavigation.pending.value = PushTarget(type, date)
        // Сбрасываем тип из Intent'а, чтобы повторное чтение не положило
        // старый target обратно.
        intent.removeExtra("push_type")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the activity intent keeps the intent property pointing at the intent whose
        // push_type readPush then removes.
        setIntent(intent)
        readPush(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RetrofitClient is set up before any code below reads its flows or apiService.
        RetrofitClient.init(this)
        readPush(intent) // тап по push, открывший приложение

        // Android 13+: без разрешения POST_NOTIFICATIONS уведомления не
        // показываются, поэтому запрашиваем его, пока оно не выдано.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // If the user declines, notifications stay hidden; the app itself keeps running.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101
                )
            }
        }

        // Обычный SharedPreferences для токена.
        val prefs = getSharedPreferences("fenbevan_prefs", Context.MODE_PRIVATE)

        setContent {
            FenbevanPartnerTheme {
                val scope = rememberCoroutineScope()
                var showSplash by remember { mutableStateOf(true) }
                // Login state comes only from a saved token being present; the token is not
                // checked here, and a server rejection shows up later through
                // fenbevanReauthRequired or sessionInvalidated.
                var isAuthenticated by remember { mutableStateOf(prefs.getString("auth_token", null) != null) }
                // true, пока пользователь ушёл из диалога истёкшей сессии на повторный вход
                var reauth by remember { mutableStateOf(false) }
                // MainScreen сообщает сюда, открыт ли у него запрос подписки;
                // на это время диалог истёкшей сессии не показываем.
                var subscriptionPromptActive by remember { mutableStateOf(false) }
                val reauthRequired by RetrofitClient.fenbevanReauthRequired.collectAsState()
                // The fallback covers both a missing key and a null stored value.
                var userLogin by remember { mutableStateOf(prefs.getString("user_login", "Пользователь") ?: "Пользователь") }
                val sessionInvalidated by RetrofitClient.sessionInvalidated.collectAsState()

                // Сессию сбросил сервер: чистим локальную сессию и уходим на вход.
                LaunchedEffect(sessionInvalidated) {
                    // The effect reruns on every change of the flag, but only a true value wipes
                    // the session; the pending push target is dropped so an old tap cannot
                    // navigate after the next login.
                    if (sessionInvalidated) {
                        prefs.edit().clear().apply()
                        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .cancelAll()
                        PushNavigation.pending.value = null
                        isAuthenticated = false
                        reauth = false
                        RetrofitClient.resetSession()
                    }
                }

                val mainWindow = window
                val insetsController = WindowCompat.getInsetsController(mainWindow, mainWindow.decorView)

                // Пока показан splash, status bar скрыт; после него показываем.
                LaunchedEffect(showSplash) {
                    if (showSplash) {
                        insetsController.hide(WindowInsetsCompat.Type.statusBars())
                    } else {
                        insetsController.show(WindowInsetsCompat.Type.statusBars())
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(fenbevanBackground)
                        .safeDrawingPadding(),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (showSplash) {
                        SplashScreen(onFinished = { showSplash = false })
                    } else if (isAuthenticated && !reauth) {
                        MainScreen(
                            userName = userLogin,
                            onLogout = {
                                val logoutToken = prefs.getString("auth_token", null)
                                // Сначала отписываем push на сервере, пока токен ещё валиден.
                                if (logoutToken != null) {
                                    // Unregistering goes first because the token is read before
                                    // prefs are cleared below.
                                    PushRegistration.unregister(this@MainActivity, logoutToken)
                                }
                                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                                    .cancelAll()
                                PushNavigation.pending.value = null
                                // Выход на сервере — fire-and-forget, локальную
                                // сессию чистим сразу.
                                if (logoutToken != null) {
                                    // The request uses the token captured above, so clearing prefs
                                    // right after does not affect it; runCatching drops network
                                    // errors so logout never fails locally.
                                    scope.launch {
                                        runCatching {
                                            RetrofitClient.apiService.fenbevanLogout(
                                                "Bearer $logoutToken"
                                            )
                                        }
                                    }
                                }
                                prefs.edit().clear().apply()
                                RetrofitClient.resetSession()
                                isAuthenticated = false
                            },
                            onSubscriptionPanelVisible = { subscriptionPromptActive = it }
                        )
                    } else {
                        // onReauthDismiss is passed only in reauth mode, letting AuthScreen offer
                        // a way back; a successful login resets the session before saving the new
                        // token, user id and login.
                        AuthScreen(
                            onReauthDismiss = if (reauth) {
                                {
                                    reauth = false
                                    // Clearing the flag stops the expired-session dialog from
                                    // reopening as soon as MainScreen is back.
                                    RetrofitClient.fenbevanReauthRequired.value = false
                                }
                            } else null,
                            onLoginSuccess = { token, userId, login ->
                                RetrofitClient.resetSession()
                                prefs.edit().putString("auth_token", token)
                                    .putInt("user_id", userId)
                                    .putString("user_login", login).apply()
                                userLogin = login
                                isAuthenticated = true
                                reauth = false
                            }
                        )
                    }

                    // Уведомление об обновлении: не на splash и не при истёкшей сессии.
                    if (!showSplash && !reauthRequired) {
                        // Hidden while the session is expired so it does not stack with the
                        // session dialog.
                        AppUpdateNotice()
                    }
                    // Диалог истёкшей сессии — только для вошедшего пользователя на
                    // главном экране и без открытого запроса подписки.
                    if (reauthRequired && isAuthenticated && !reauth && !showSplash &&
                        !subscriptionPromptActive
                    ) {
                        // Dismissing only clears the flag without signing out; the empty
                        // dismissButton leaves the confirm button as the single action.
                        AlertDialog(
                            onDismissRequest = {
                                RetrofitClient.fenbevanReauthRequired.value = false
                            },
                            title = { Text("Сессия истекла") },
                            text = { Text("Сессия истекла") },
                            confirmButton = {
                                TextButton(onClick = {
                                    // Переходим на AuthScreen для повторного входа.
                                    reauth = true
                                }) { Text("Войти в аккаунт") }
                            },
                            dismissButton = {}
                        )
                    }
                }
            }
        }
    }
}
