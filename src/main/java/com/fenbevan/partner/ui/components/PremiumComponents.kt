/*
 * Reusable Compose pieces shared by screens: a stacked heading block, a gradient card for status
 * or error text with an optional retry button, a wrapper that animates content in on first
 * display, and a mapper from request exceptions to fixed user-facing messages. The pieces hold no
 * shared state. friendlyError returns a plain String, so its result fits MessagePanel's text
 * parameter.
 */
package com.fenbevan.partner.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.ui.theme.fenbevanGold
import com.fenbevan.partner.ui.theme.fenbevanSurface
import com.fenbevan.partner.ui.theme.fenbevanSurfaceLight
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary
import retrofit2.HttpException

/**
 * Stacks eyebrow, title and subtitle with 6dp gaps and 18dp below the block; callers that omit
 * eyebrow get the fixed default label.
 */
@Composable
fun SectionHeader(title: String, subtitle: String, eyebrow: String = "FENBEVAN PARTNER") {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 18.dp),
        Arrangement.spacedBy(6.dp),
    ) {
        Text(
            eyebrow,
            color = fenbevanGold,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(title, style = MaterialTheme.typography.headlineLarge)
        Text(
            subtitle,
            color = fenbevanTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun MessagePanel(title: String, text: String, retry: (() -> Unit)? = null) {
    // Modifier order matters: background and border are applied before padding, so the gradient
    // and outline span the full card while the text sits 20dp inside them.
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(
                    listOf(fenbevanSurfaceLight, fenbevanSurface),
                ),
                RoundedCornerShape(20.dp),
            )
            .border(1.dp, fenbevanGold.copy(alpha = 0.18f), RoundedCornerShape(20.dp))
            .padding(20.dp),
        Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = fenbevanGold, style = MaterialTheme.typography.titleMedium)
        Text(
            text,
            color = fenbevanTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // With a null retry no button is drawn, so the panel is purely informational.
        if (retry != null) TextButton(retry) { Text("Повторить") }
    }
}

@Composable
fun ScreenEntrance(content: @Composable () -> Unit) {
    // Starting at false and flipping to true after the first composition gives AnimatedVisibility
    // a hidden-to-visible change; starting at true would show the content with no enter animation.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(260)) + slideInVertically(tween(300)) { it / 24 },
    ) {
        content()
    }
}

/**
 * Every non-HTTP exception gets the no-connection message; HTTP codes other than the five listed
 * get the generic retry message.
 */
fun friendlyError(error: Exception): String = if (error is HttpException) when (error.code()) {
    428 -> "Fenbevan просит подтвердить вход для обновления своих данных. Доступ к функциям приложения сохраняется."
    429 -> "Слишком много запросов. Попробуйте немного позже."
    401 -> "Войдите в аккаунт заново."
    402 -> "Для этого раздела нужна активная подписка."
    403 -> "Доступ к этому действию ограничен."
    else -> "Не удалось получить данные. Повторите попытку."
} else {
    "Нет связи с сервером. Проверьте интернет и повторите попытку."
}
