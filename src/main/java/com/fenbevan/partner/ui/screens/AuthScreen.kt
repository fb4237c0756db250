package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.AuthRequest
import com.fenbevan.partner.ui.components.SectionHeader
import com.fenbevan.partner.ui.components.friendlyError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Sign-in with the Fenbevan login. onReauthDismiss is given only when an expired session is being
 * renewed and offers the way back; the caller saves token, user id and login itself.
 */
@Composable
fun AuthScreen(
    onReauthDismiss: (() -> Unit)?,
    onLoginSuccess: (token: String, userId: Int, login: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        onReauthDismiss?.let { TextButton(onClick = it, content = ComposableSingletonsAuthScreenKt.backToAppLambda) }
        SectionHeader(title = "Вход", subtitle = "Войдите с логином и паролем Fenbevan.")
        OutlinedTextField(
            value = login,
            onValueChange = { login = it },
            label = ComposableSingletonsAuthScreenKt.loginTitleLambda,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = ComposableSingletonsAuthScreenKt.passwordLabelLambda,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                val name = login.trim()
                if (name.isEmpty() || password.isEmpty()) {
                    error = "Введите логин и пароль"
                    return@Button
                }
                busy = true
                error = null
                scope.launch {
                    try {
                        val reply = RetrofitClient.apiService.fenbevanLogin(AuthRequest(name, password))
                        onLoginSuccess(reply.access_token, reply.user_id, reply.profile?.login ?: name)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // On /api/auth/* a 401 means a wrong login or password, not an ended session.
                        error = if (e is HttpException && e.code() == 401) "Неверный логин или пароль" else friendlyError(e)
                    } finally {
                        busy = false
                    }
                }
            },
        ) { Text("Войти") }
    }
}
