/*
 * Holds the AI chat screen's fixed icon and text pieces as composable lambdas in object fields, so
 * each lambda is built once and every caller gets the same instance. None of them reads state or
 * takes parameters, so each renders the same every time. The receiver type decides where a field
 * can be passed: RowScope fits row content slots such as button bodies, LazyItemScope fits a lazy
 * list item, and the plain ones fit any slot.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary

object ComposableSingletonsAiChatScreenKt {
    /**
     * The contentDescription is the only label this icon-only control has, so screen readers would
     * announce nothing without it.
     */
    internal val deleteHistoryIconLambda: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.DeleteOutline,
                contentDescription = "Удалить историю и память",
            )
        }

    internal val retryTextLambda: @Composable RowScope.() -> Unit =
        {
            Text("Повторить загрузку")
        }

    internal val splitPlanLambda: @Composable RowScope.() -> Unit =
        {
            Text("Разобрать мой план")
        }

    /**
     * This is the only field here that sets a color, using the theme's secondary text color so the
     * in-progress notice looks muted.
     */
    internal val assistantReplyingLambda: @Composable LazyItemScope.() -> Unit =
        {
            Text(text = "Ассистент готовит ответ…", color = fenbevanTextSecondary)
        }

    internal val questionOrGoalLambda: @Composable () -> Unit =
        {
            Text("Вопрос или цель на сегодня")
        }

    internal val clearMemoryQuestionLambda: @Composable () -> Unit =
        {
            Text("Очистить память ассистента?")
        }

    internal val historyInfoLambda: @Composable () -> Unit =
        {
            Text("История диалога и краткое резюме будут удалены из аккаунта. Задачи планера сохранятся.")
        }

    internal val cancelLabelLambda: @Composable RowScope.() -> Unit =
        {
            Text("Отмена")
        }

    internal val deleteLabelLambda: @Composable RowScope.() -> Unit =
        {
            Text("Удалить")
        }
}
