/*
 * The start command (tools/start.sh), not a test: launches MainActivity under Robolectric the way
 * Android does, from the manifest's launcher intent, with every outside address pointed at the
 * stand-ins of stubs/. It lets the splash finish, prints the texts of every window on screen and,
 * where Robolectric's native graphics load (x86_64), saves a screenshot to target/start-screen.png.
 * With -Dstart.login= and -Dstart.password= it signs in first and shows the main screen.
 */
package com.fenbevan.partner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("Stand-ins serving at ${StandIn.pointAppHere()}")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // What Android does at process start and Robolectric does not: run the manifest's FirebaseInitProvider.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${context.packageName}.firebaseinitprovider")
        val scenario = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        waitFor("Логин Fenbevan")
        val login = System.getProperty("start.login")
        if (!login.isNullOrBlank()) {
            compose.onNodeWithText("Логин Fenbevan").performTextInput(login)
            compose.onNodeWithText("Пароль").performTextInput(System.getProperty("start.password").orEmpty())
            compose.onNodeWithText("Войти").performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Логин Fenbevan").fetchSemanticsNodes().isEmpty() }
            Thread.sleep(1_500)
        }
        compose.waitForIdle()
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().forEachIndexed { index, root ->
            println("== window ${index + 1} ==")
            texts(root).forEach { println("  $it") }
        }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val file = File("target/start-screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot saved to ${file.absolutePath}")
        } else {
            println("No screenshot: Robolectric's native graphics load on x86_64 machines only.")
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + node.children.flatMap(::texts)
}
