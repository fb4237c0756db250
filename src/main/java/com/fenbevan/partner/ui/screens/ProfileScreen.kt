package com.fenbevan.partner.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.ui.components.SectionHeader
import com.fenbevan.partner.ui.screens.ComposableSingletonsProfileScreenKt as Labels

@Composable
fun ProfileScreen(
    userName: String,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onFenbevanAccount: () -> Unit,
) {
    val context = LocalContext.current
    var confirmLogout by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack, content = Labels.backToMainButtonLabel)
        SectionHeader(title = userName, subtitle = "Профиль и настройки")
        Button(onClick = onFenbevanAccount, modifier = Modifier.fillMaxWidth(), content = Labels.openCabinetButtonLabel)
        OutlinedButton(
            onClick = {
                // The phone's own notification settings for this app.
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            content = Labels.phoneNotificationsButtonContent,
        )
        OutlinedButton(onClick = { confirmLogout = true }, modifier = Modifier.fillMaxWidth(), content = Labels.logoutAccountButtonLabel)
    }
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = Labels.logoutDialogTitle,
            text = Labels.logoutDialogText,
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; onLogout() }, content = Labels.logoutButtonLabel)
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }, content = Labels.stayButtonLabel) },
        )
    }
}
