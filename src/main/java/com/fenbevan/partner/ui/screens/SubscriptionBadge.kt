/*
 * Renders a tappable card summarizing a partner's subscription state from a SubscriptionStatus. A
 * detail line is chosen by priority, while the icon and title depend only on the active flag. Any
 * tap on the card is passed to onClick.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.data.model.SubscriptionStatus
import com.fenbevan.partner.data.model.subscriptionExpiryLabel
import com.fenbevan.partner.ui.theme.fenbevanGold
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary

@Composable
fun SubscriptionBadge(
    status: SubscriptionStatus,
    onClick: () -> Unit,
) {
    // Branches are tried in order, and the first match wins. For example, is_admin true together
    // with active true shows the admin text, not an expiry date.
    val detail = when {
        status.is_admin -> "Доступ администратора · бессрочно"
        status.active -> {
            // The label can be null, so the null check below falls back to the "date pending" text
            // instead of printing "null".
            val expiry = subscriptionExpiryLabel(status.expires_at)
            if (expiry != null) {
                "До $expiry · Иркутск"
            } else {
                "Срок действия уточняется"
            }
        }
        // The safe call turns a missing request into null. That never equals "pending", so it
        // falls through to the else prompt. Only the exact string "pending" matches.
        status.request?.status == "pending" -> "Заявка ожидает подтверждения"
        else -> "Оформите доступ к инструментам партнёра"
    }

    // animateContentSize smooths height changes when the detail text wraps to a different number
    // of lines. The transparent container lets the Row's gradient fill the card inside its gold
    // border.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(22.dp),
        border = BorderStroke(1.dp, fenbevanGold.copy(alpha = 0.45f)),
        colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(Color(0xFF24392B), Color(0xFF183329), Color(0xFF143B30))))
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 42dp tinted circle centres a 26dp icon.
            Box(
                modifier = Modifier.size(42.dp).background(fenbevanGold.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the title text below already states the same
                // status.
                Icon(
                    if (status.active) Icons.Default.CheckCircle else Icons.Default.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = fenbevanGold,
                )
            }
            // weight(1f) gives the text column all width left between the icon circle and the
            // chevron, so long detail text wraps rather than pushing the chevron out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("FENBEVAN PARTNER · ДОСТУП", color = fenbevanGold, style = MaterialTheme.typography.labelSmall)
                Text(
                    text = if (status.active) "Подписка активна" else "Нужна подписка",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(detail, style = MaterialTheme.typography.bodySmall, color = fenbevanTextSecondary)
            }
            // The chevron has no click handler of its own; the Card's onClick covers it.
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = "Управление подпиской",
                tint = fenbevanGold,
            )
        }
    }
}
