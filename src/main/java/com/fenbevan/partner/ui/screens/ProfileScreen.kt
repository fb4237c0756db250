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
        TextButton(onClick = onBack, content = Labels.`lambda$113037623`)
        SectionHeader(title = userName, subtitle = "Профиль и настройки")
        Button(onClick = onFenbevanAccount, modifier = Modifier.fillMaxWidth(), content = Labels.`lambda$_1699271078`)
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
            content = Labels.`lambda$_1956107998`,
        )
        OutlinedButton(onClick = { confirmLogout = true }, modifier = Modifier.fillMaxWidth(), content = Labels.`lambda$1274083787`)
    }
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = Labels.`lambda$_369309093`,
            text = Labels.`lambda$596253724`,
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; onLogout() }, content = Labels.`lambda$_1134411372`)
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }, content = Labels.`lambda$796714262`) },
        )
    }
}
