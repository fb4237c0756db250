/*
 * Renders a partner lookup screen that queries a remote API by login, phone or last name and lists
 * the matches as cards. PartnerScreen keeps all of its UI state in remembered Compose state. The
 * mode chips choose the search kind. The text field's search key and the button both call one
 * shared performSearch lambda. That lambda resets the previous output, runs the request in a
 * coroutine tied to the composition, and writes either results or an error message back into
 * state. The results area then shows at most one of: error text, a list of PartnerCard items, or
 * an empty-result message.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenbevan.partner.R
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.Partner
import com.fenbevan.partner.ui.components.SectionHeader
import com.fenbevan.partner.ui.components.friendlyError
import com.fenbevan.partner.ui.theme.FenbevanBackground
import com.fenbevan.partner.ui.theme.FenbevanGreen
import com.fenbevan.partner.ui.theme.FenbevanGreenLight
import com.fenbevan.partner.ui.theme.FenbevanSurface
import com.fenbevan.partner.ui.theme.FenbevanTextSecondary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Stateless from the caller's side: every piece of state is created here with remember, so it
 * survives recomposition but is lost when the screen leaves the composition.
 */
@Composable
fun PartnerScreen() {
    var query by remember { mutableStateOf("") }
    // Holds one of "login", "phone" or "lastname". The chips, the placeholder text, the keyboard
    // type and the request routing all compare against these exact strings.
    var searchMode by remember { mutableStateOf("login") }
    // While true, the chips, text field and button are disabled, and performSearch refuses to
    // start, so only one request can be in flight.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var foundPartners by remember { mutableStateOf<List<Partner>>(emptyList()) }
    // Separates "never searched" from "searched and got nothing", so the empty-result message is
    // not shown on first open.
    var hasSearched by remember { mutableStateOf(false) }

    // Coroutines launched here are cancelled when PartnerScreen leaves the composition, which
    // cancels an unfinished request.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // A lambda rather than a function, so the keyboard action and the button share one closure
    // over the state above. The guard drops blank queries and repeated triggers while loading; for
    // example, pressing the IME search key twice quickly starts only one request.
    val performSearch = {
        if (query.isNotBlank() && !isLoading) {
            // The trimmed query and the mode are copied before launching, so the request uses the
            // values from the moment of submission even if state changes before the coroutine
            // runs.
            val searchQuery = query.trim()
            val mode = searchMode

            // Clearing the old results and error before the request makes the spinner appear alone
            // rather than next to stale output.
            isLoading = true
            errorMessage = null
            foundPartners = emptyList()
            hasSearched = true
            // Clearing focus hides the soft keyboard so the results area is visible.
            focusManager.clearFocus()

            // All state writes in this block happen on the coroutine that resumes after the
            // suspend call, so the results reach the UI through normal recomposition.
            scope.launch {
                try {
                    // Login mode uses a single-result check endpoint. A response counts as a hit
                    // only when found is true and partner is non-null, and the single partner is
                    // wrapped into a one-element list so the list rendering below is shared.
                    if (mode == "login") {
                        val response = RetrofitClient.apiService.checkPartner(searchQuery)
                        if (response.found && response.partner != null) {
                            foundPartners = listOf(response.partner)
                        } else {
                            errorMessage = "Партнёр не найден"
                        }
                    } else {
                        // Only the parameter matching the mode is filled and the other is null.
                        // For example, mode "lastname" with input " Ivanov " sends
                        // searchPartners(null, "Ivanov").
                        val response = RetrofitClient.apiService.searchPartners(
                            if (mode == "phone") searchQuery else null,
                            if (mode == "lastname") searchQuery else null
                        )
                        // An empty list becomes an error message rather than an empty results
                        // state, so after a completed search either foundPartners or errorMessage
                        // is set.
                        if (response.partners.isNotEmpty()) {
                            foundPartners = response.partners
                        } else {
                            errorMessage = "Ничего не найдено"
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation keeps propagating; without this, the generic
                    // Exception handler below would catch it and write an error message for a
                    // screen that is going away.
                    throw e
                } catch (e: Exception) {
                    // Any network or parsing failure is turned into display text by friendlyError
                    // and shown in place of results.
                    errorMessage = friendlyError(e)
                } finally {
                    // Runs on success, failure and cancellation alike, so the controls are never
                    // left disabled after a request ends.
                    isLoading = false
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FenbevanBackground)
    ) {
        // A decorative background image at 10% opacity, cropped to fill the screen behind the
        // content. It is ignored by accessibility services because contentDescription is null.
        Image(
            painter = painterResource(id = R.drawable.bg_partner),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.10f),
            contentScale = ContentScale.Crop
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SectionHeader(
                "Партнёры",
                "Найдите человека по логину, телефону или фамилии."
            )

            // ═══════════ FILTER CHIPS ═══════════
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each chip sets the mode and clears the query, so text typed for one mode is not
                // submitted under another. Results and errors from the previous search stay
                // visible until the next search. The label is black on the selected chip's green
                // fill and white otherwise.
                FilterChip(
                    selected = searchMode == "login",
                    onClick = { searchMode = "login"; query = "" },
                    label = {
                        Text(
                            "Логин",
                            fontSize = 12.sp,
                            color = if (searchMode == "login") Color.Black else Color.White
                        )
                    },
                    enabled = !isLoading,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = FenbevanGreen
                    )
                )
                FilterChip(
                    selected = searchMode == "phone",
                    onClick = { searchMode = "phone"; query = "" },
                    label = {
                        Text(
                            "Телефон",
                            fontSize = 12.sp,
                            color = if (searchMode == "phone") Color.Black else Color.White
                        )
                    },
                    enabled = !isLoading,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = FenbevanGreen
                    )
                )
                FilterChip(
                    selected = searchMode == "lastname",
                    onClick = { searchMode = "lastname"; query = "" },
                    label = {
                        Text(
                            "Фамилия",
                            fontSize = 12.sp,
                            color = if (searchMode == "lastname") Color.Black else Color.White
                        )
                    },
                    enabled = !isLoading,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = FenbevanGreen
                    )
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // ═══════════ SEARCH ROW ═══════════
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    enabled = !isLoading,
                    readOnly = false,
                    modifier = Modifier.weight(1f),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = Color.White,
                        fontSize = 16.sp
                    ),
                    placeholder = {
                        Text(
                            text = when (searchMode) {
                                "phone" -> "Телефон партнёра"
                                "lastname" -> "Фамилия партнёра"
                                else -> "Логин Fenbevan"
                            },
                            color = FenbevanTextSecondary,
                            fontSize = 14.sp
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (searchMode == "phone") KeyboardType.Phone else KeyboardType.Text,
                        imeAction = ImeAction.Search
                    ),
                    keyboardActions = KeyboardActions(
                        onSearch = { performSearch() }
                    ),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = FenbevanGreen,
                        focusedBorderColor = FenbevanGreen,
                        unfocusedBorderColor = FenbevanTextSecondary
                    )
                )

                Spacer(modifier = Modifier.width(8.dp))

                // Enabled only for a non-blank query while idle, which mirrors the guard inside
                // performSearch. The 56dp height is chosen to match the height of the outlined
                // text field beside it.
                Button(
                    onClick = { performSearch() },
                    enabled = !isLoading && query.isNotBlank(),
                    modifier = Modifier.height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FenbevanGreen),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                ) {
                    // The button's icon is swapped for a spinner while loading, so the button
                    // itself serves as the progress indicator.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.Black
                        )
                    } else {
                        Icon(
                            Icons.Default.Search,
                            contentDescription = "Search",
                            tint = Color.Black
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // ═══════════ RESULTS ═══════════
            if (errorMessage != null) {
                // The not-null check on the enclosing if protects this assertion. Errors take
                // priority over any results.
                Text(
                    text = errorMessage!!,
                    color = Color.Red,
                    fontSize = 15.sp
                )
            } else if (foundPartners.isNotEmpty()) {
                // weight(1f) gives the list the remaining column height so it scrolls within the
                // screen instead of measuring unbounded.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(foundPartners) { partner ->
                        PartnerCard(partner)
                    }
                }
            } else if (hasSearched && !isLoading) {
                // Reached only after a finished search that left neither an error nor results.
                Text(
                    text = "Ничего не найдено",
                    color = FenbevanTextSecondary,
                    fontSize = 15.sp
                )
            }
        }
    }
}

/**
 * Displays one partner as a rounded card: the name, login, phone, email, and a status and career
 * line.
 */
@Composable
fun PartnerCard(partner: Partner) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(FenbevanSurface, RoundedCornerShape(16.dp))
            .padding(start = 20.dp, top = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Builds the display name from the name parts in last-first-patronymic order, dropping
        // nulls, blanks and the "-" placeholder. For example, lastname "Ivanov", firstname "-" and
        // patronymic null give "Ivanov".
        val fullName = listOfNotNull(
            partner.lastname,
            partner.firstname,
            partner.patronymic
        )
            .filter { it.isNotBlank() && it != "-" }
            .joinToString(" ")

        // Falls back to a fixed "no name" label when every name part was missing or filtered out.
        val cleanName = if (fullName.isBlank()) "Без имени" else fullName

        Text(
            text = cleanName,
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Логин: " + partner.login,
            modifier = Modifier.fillMaxWidth(),
            color = FenbevanGreenLight,
            fontSize = 14.sp
        )

        // Phone and email use the same rule: a null, blank or "-" value is shown as "not
        // specified" text instead.
        val phoneText = "Тел: " + (
            if (!partner.phone.isNullOrBlank() && partner.phone != "-") partner.phone
            else "не указан"
        )
        Text(
            text = phoneText,
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            fontSize = 14.sp
        )

        val emailText = "Email: " + (
            if (!partner.email.isNullOrBlank() && partner.email != "-") partner.email
            else "не указан"
        )
        Text(
            text = emailText,
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            fontSize = 14.sp
        )

        // Null status_code or career values are shown as 0, so this line always has two numbers.
        val infoText = "Статус: " + (partner.status_code ?: 0) +
            " | Карьера: " + (partner.career ?: 0)
        Text(
            text = infoText,
            modifier = Modifier.fillMaxWidth(),
            color = FenbevanTextSecondary,
            fontSize = 12.sp
        )
    }
}
