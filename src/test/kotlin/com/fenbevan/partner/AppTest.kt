package com.fenbevan.partner

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenbevan.partner.data.api.RetrofitClient
import com.google.firebase.provider.FirebaseInitProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.StandIn

/** A 1x1 PNG, as a receipt photo. */
const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

/** Base of the app's tests: the stand-in server, a fresh session and MainActivity started from its launcher intent. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected lateinit var base: String
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun standIn() {
        // The device's part: Robolectric installs no manifest content provider at application start.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${context.packageName}.firebaseinitprovider")
        base = StandIn.pointAppHere()
        StandIn.reset()
        RetrofitClient.resetSession()
        PushNavigation.pending.value = null
    }

    protected fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).also { scenario = it }

    /** The device's part of a picker: answers the activity's last request for a result with [data]. */
    protected fun answerPicker(data: Intent) {
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        }
    }

    protected fun waitForDescription(description: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    /** A tap on a notification while the app runs: the new intent reaches the single-top activity. */
    protected fun deliver(intent: Intent) = scenario!!.onActivity {
        ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
    }

    /** Waits until the work that disables a control has finished. */
    protected fun enabled(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val node = compose.onNode(matcher)
        compose.waitUntil(15_000) { SemanticsProperties.Disabled !in node.fetchSemanticsNode().config }
        return node
    }

    protected fun clickWhenEnabled(matcher: SemanticsMatcher) {
        enabled(matcher).performClick()
    }

    /** Taps the dashboard's refresh once its running load has finished. */
    protected fun refreshDashboard() = clickWhenEnabled(hasContentDescription("Обновить данные следующего дня клуба"))

    protected fun prefs() = context.getSharedPreferences("fenbevan_prefs", Context.MODE_PRIVATE)

    protected fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000): SemanticsNodeInteraction {
        try {
            compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = 200))
            throw AssertionError("\"$text\" never shown", e)
        }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    protected fun signIn(login: String, password: String) {
        launch()
        waitFor("Логин Fenbevan")
        compose.onNodeWithText("Логин Fenbevan").performTextInput(login)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    // ---- the stand-in's API, called as another client would (e.g. the admin on another phone) ----

    private val http = OkHttpClient()

    protected fun api(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url(base + path).apply {
            token?.let { header("Authorization", "Bearer $it") }
            method(method, (body ?: if (method == "GET") null else JSONObject())?.toString()?.toRequestBody("application/json".toMediaType()))
        }.build()
        http.newCall(request).execute().use { reply ->
            val text = reply.body!!.string()
            check(reply.isSuccessful) { "${reply.code} $text" }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    protected fun token(login: String, password: String): String =
        api("POST", "api/auth/fenbevan", null, JSONObject().put("login", login).put("password", password)).getString("access_token")

    /** Makes the account paid the only way the stand-in allows: a receipt approved by the admin. */
    protected fun activate(login: String, password: String) {
        val user = token(login, password)
        val request = api("POST", "api/subscription/receipts", user, JSONObject().put("image_base64", PNG))
        api("POST", "api/subscription/admin/requests/${request.getLong("id")}/approve", token("admin", "admin-pass"),
            JSONObject().put("bank_confirmed", true).put("bank_reference", "SBP-123456"))
    }
}
