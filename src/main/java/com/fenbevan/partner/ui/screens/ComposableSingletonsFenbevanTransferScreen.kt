/*
 * Holds label composables, each emitting one Text with a fixed string. As top-level values they
 * are created once and shared by every caller. Those with a RowScope receiver fit Row-based
 * content slots such as buttons; the plain ones fit text field label slots.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches a Material 3 button's content parameter, so this passes straight
 * in as the button body.
 */
internal val backButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text("\u2190 \u041d\u0430\u0437\u0430\u0434")}

internal val checkStatusButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u0442\u0430\u0442\u0443\u0441")}

internal val returnButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f")}

internal val editDataButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435")}

/**
 * With no receiver this cannot go where a RowScope content lambda is required.
 */
internal val recipientLoginFieldLabel: @Composable() (() -> Unit) = {
    Text("\u041b\u043e\u0433\u0438\u043d \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044f")}

internal val amountFieldLabel: @Composable() (() -> Unit) = {
    Text("\u0421\u0443\u043c\u043c\u0430 \u0441\u043f\u0438\u0441\u0430\u043d\u0438\u044f, \u20bd")}

internal val descriptionFieldLabel: @Composable() (() -> Unit) = {
    Text("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435, \u043d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e")}

internal val checkTransferButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043f\u0435\u0440\u0435\u0432\u043e\u0434")}

internal val officialCabinetButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text("\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u044b\u0439 \u043a\u0430\u0431\u0438\u043d\u0435\u0442 Fenbevan \u2197")}
