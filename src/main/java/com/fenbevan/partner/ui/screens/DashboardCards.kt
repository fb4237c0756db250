/*
 * Three private dashboard composables that only render what they are given and report taps upward.
 * The dollar rate content reads four state holders owned by its caller, shows the rate, or a
 * loading or failure message, and on retry only increments the shared counter, leaving any reload
 * to whatever observes it. The section card passes its item's route to the navigation callback.
 * The points tile shows a label over a nullable value followed by "PV".
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CurrencyExchange
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbevan.partner.data.api.DollarRate
import com.fenbevan.partner.ui.theme.fenbevanGreen
import com.fenbevan.partner.ui.theme.fenbevanGreenLight
import com.fenbevan.partner.ui.theme.fenbevanSurfaceLight
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary
import java.util.Locale

// Dashboard pieces: the dollar rate card content, a tappable section tile and the points tile.
@Composable
private fun DollarRateCardContent(
    rateState: MutableState<DollarRate?>,
    rateFailedState: MutableState<Boolean>,
    retryCountState: MutableIntState,
    rateLoadingState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Default.CurrencyExchange, contentDescription = null, tint = fenbevanGreenLight)
        Text("Доллар США", fontWeight = FontWeight.Bold)
        // The Russian locale puts a comma before the decimals, so a rubles value of 92.5 prints as
        // "92,50 ₽". A null rate prints a dash.
        Text(
            rateState.value?.let { String.format(Locale.forLanguageTag("ru"), "%.2f ₽", it.rubles) } ?: "—",
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        // A loaded rate takes precedence: source and date show even if the failed flag is also
        // set. With no rate, the failed flag picks the failure text over the loading text.
        Text(
            rateState.value?.let { "1 USD · ${it.source}\nКурс на ${it.date}" }
                ?: if (rateFailedState.value) "Курс не загрузился" else "Загрузка курса…",
            style = MaterialTheme.typography.bodySmall,
            color = fenbevanTextSecondary,
        )
        // Retry is offered only after the rate failed to load.
        if (rateFailedState.value) {
            // Each tap adds exactly one to the counter. The button is disabled while
            // rateLoadingState is true, so a retry cannot be requested while a load is running.
            TextButton(
                onClick = remember { { retryCountState.intValue += 1 } },
                enabled = !rateLoadingState.value,
                contentPadding = PaddingValues(0.dp),
            ) {
                Text("Повторить")
            }
        }
    }
}

@Composable
private fun SectionCard(
    item: SectionItem,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is the click target, and it sends only item.route to the callback.
    Card(
        onClick = { onNavigate(item.route) },
        modifier = modifier,
    ) {
        // The minimum height keeps cards with short descriptions from shrinking below 95dp.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .heightIn(min = 95.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(item.icon, contentDescription = null, tint = fenbevanGreen)
            Text(
                text = item.title,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = item.description,
                style = MaterialTheme.typography.bodySmall,
                color = fenbevanTextSecondary,
            )
        }
    }
}

@Composable
private fun PointsTile(
    label: String,
    value: Double?,
    modifier: Modifier,
) {
    // The caller's modifier is applied first, then the rounded background, then padding, so the
    // 14dp padding sits inside the shaded area.
    Column(
        modifier = modifier
            .background(fenbevanSurfaceLight, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = fenbevanTextSecondary)
        // The nullable value goes to formatPoints as is; the " PV" suffix is always appended.
        Text(
            "${formatPoints(value)} PV",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
