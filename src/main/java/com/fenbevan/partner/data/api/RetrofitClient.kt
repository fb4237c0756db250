package com.fenbevan.partner.data.api

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    // Базовый URL API; the setting fenbevan.api.base points it elsewhere (a stand-in on this machine).
    private val BASE_URL = System.getProperty("fenbevan.api.base", "https://partner-api.example/")

    /**
     * Derived only from BASE_URL, so it changes only when that setting does.
     */
    fun isSecure(): Boolean = BASE_URL.startsWith("https://")

    private var appContext: Context? = null

    /** Сохраняет контекст приложения для доступа к настройкам */
    fun init(context: Context) {
        // Keeps the application context, not the caller's; before init no token is attached.
        appContext = context.applicationContext
    }

    // Автоматически добавляет Authorization: Bearer <token> к каждому запросу.
    // Уже заданный заголовок Authorization не перезаписывается.
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Prefs are read on every request, so a new token applies without rebuilding the client.
        val prefs = appContext?.getSharedPreferences("fenbevan_prefs", Context.MODE_PRIVATE)
        val token = prefs?.getString("auth_token", null)

        val newRequest = if (token != null && request.header("Authorization") == null) {
            request.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            request
        }
        val response = chain.proceed(newRequest)
        // Flags stay true after the response passes through; only resetSession clears them.
        if (response.code == 402) {
            subscriptionRequired.value = true
        }
        // A 428 without this exact header value raises nothing.
        if (response.code == 428 && response.header("X-Fenbevan-Reauth") == "true") {
            fenbevanReauthRequired.value = true
        }
        // 401 на защищённом маршруте = сессия невалидна.
        // Auth-маршруты (/api/auth/*) исключаем: там 401 означает неверный логин.
        // Сигналим только если запрос реально был с текущим токеном
        // (защита от гонки с logout'ом, когда токен уже сброшен).
        if (response.code == 401 &&
            !newRequest.url.encodedPath.startsWith("/api/auth/") &&
            newRequest.header("Authorization") == "Bearer ${prefs?.getString("auth_token", null)}"
        ) {
            _sessionInvalidated.value = true
        }
        response
    }

    private val logging = HttpLoggingInterceptor().apply {
        // NONE turns the logger off, so nothing is logged despite its position.
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val client = OkHttpClient.Builder()
        // Автоматические повторы OkHttp отключены
        .retryOnConnectionFailure(false)
        // Интерцептор авторизации идёт ПЕРВЫМ, чтобы логгер видел заголовок
        .addInterceptor(authInterceptor)
        .addInterceptor(logging)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first use of apiService, sharing the one client above.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** Сигнал протухшей/отозванной сессии (401 от сервера). */
    private val _sessionInvalidated = MutableStateFlow(false)
    val sessionInvalidated: StateFlow<Boolean> = _sessionInvalidated.asStateFlow()

    /** HTTP 428 с заголовком X-Fenbevan-Reauth: true — требуется повторная авторизация. */
    val fenbevanReauthRequired = MutableStateFlow(false)

    /** HTTP 402 — требуется подписка. */
    val subscriptionRequired = MutableStateFlow(false)

    /**
     * Clears all three flags together; observers see false until the next matching response.
     */
    fun resetSession() {
        _sessionInvalidated.value = false
        subscriptionRequired.value = false
        fenbevanReauthRequired.value = false
    }
}
