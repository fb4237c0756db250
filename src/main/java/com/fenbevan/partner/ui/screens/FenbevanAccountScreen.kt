/*
 * Shows a partner's account screen: personal PV from one request, and a binary partner tree whose
 * branches open on demand. FenbevanAccountScreen keeps all state in remembered MutableState
 * holders, and two effects keyed on a retry counter load the profile with the tree and,
 * separately, the volume. The tree is a map from position key to node; visibleBinaryBranchRows
 * turns it and the set of expanded edge keys into rows for each side, which are paired by index
 * into two columns. The + buttons call toggle, which either collapses an edge or marks it
 * expanded, fetching a missing branch by cursor and merging its nodes into the same map. toggle
 * also records loading and error state for each edge, which the cards read back.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.BinaryNode
import com.fenbevan.partner.data.model.BinaryRow
import com.fenbevan.partner.data.model.BinarySide
import com.fenbevan.partner.data.model.FenbevanProfile
import com.fenbevan.partner.data.model.PersonalVolume
import com.fenbevan.partner.data.model.binaryEdgeKey
import com.fenbevan.partner.data.model.link
import com.fenbevan.partner.data.model.positionKey
import com.fenbevan.partner.data.model.visibleBinaryBranchRows
import com.fenbevan.partner.ui.components.MessagePanel
import com.fenbevan.partner.ui.components.friendlyError
import com.fenbevan.partner.ui.theme.fenbevanGold
import com.fenbevan.partner.ui.theme.fenbevanGreenLight
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * Screen root: loads data whenever retry changes, derives the two branch columns from the node map
 * and shows a details dialog for the tapped node.
 */
@Composable
fun FenbevanAccountScreen(onBack: () -> Unit) {
    // Stays null until personalVolume succeeds; volumeError tells the card whether to show failure
    // or the loading text.
    var volume by remember { mutableStateOf<PersonalVolume?>(null) }
    var volumeError by remember { mutableStateOf(false) }
    var profile by remember { mutableStateOf<FenbevanProfile?>(null) }
    // The holder itself is kept, not just the delegate, so toggle can read and write the current
    // map from its own coroutine after this composition has moved on.
    val nodesState = remember { mutableStateOf<Map<String, BinaryNode>>(emptyMap()) }
    var nodes by nodesState
    // Position key of the root node inside nodes, or null when no node qualifies as root.
    var rootKey by remember { mutableStateOf<String?>(null) }
    // Edge keys built by binaryEdgeKey; an edge that is in this set but also has an entry in
    // linkErrors is drawn and toggled as collapsed.
    val expandedLinksState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var expandedLinks by expandedLinksState
    val linkErrorsState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var linkErrors by linkErrorsState
    // Edge keys with a branch fetch in flight; while any is present, the refresh button is
    // disabled.
    val loadingLinksState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var loadingLinks by loadingLinksState
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Bumping this counter restarts both LaunchedEffects below, which is how refresh and the error
    // panel's retry reload everything.
    var retry by remember { mutableIntStateOf(0) }
    // Node whose details dialog is open; null means no dialog.
    var selected by remember { mutableStateOf<BinaryNode?>(null) }
    val scope = rememberCoroutineScope()

    // Clears every piece of tree state first, so a reload never shows nodes or expansions from the
    // previous load.
    LaunchedEffect(retry) {
        loading = true
        loadError = null
        profile = null
        nodes = emptyMap()
        rootKey = null
        expandedLinks = emptySet()
        linkErrors = emptyMap()
        try {
            // The profile must be fetched before the tree, because the fallback root search below
            // compares against profile?.id; if this call fails, the tree request is skipped.
            profile = RetrofitClient.apiService.fenbevanProfile()
            val tree = RetrofitClient.apiService.fenbevanBinary()
            // Re-keys the response by positionKey, the same key used by toggle merges and row
            // lookups.
            nodes = tree.nodes.values.associateBy { it.positionKey() }
            // The root is the node whose id equals root_id; failing that, it is the node of the
            // profile's own visitor at tree_numb 0, with a null tree_numb counted as 0. If neither
            // exists, rootKey stays null and the screen shows the empty-structure panel.
            rootKey = (tree.nodes.values.firstOrNull { it.id == tree.root_id }
                ?: tree.nodes.values.firstOrNull {
                    it.visitor?.id == profile?.id && (it.tree_numb ?: 0L) == 0L
                })?.positionKey()
        } catch (error: CancellationException) {
            // Rethrown so that a restart caused by a retry change ends quietly instead of being
            // shown as a load error.
            throw error
        } catch (error: Exception) {
            loadError = friendlyError(error)
        } finally {
            loading = false
        }
    }

    // Volume loads in its own effect, so a volume failure only marks the PV card and does not
    // block the tree, and the reverse also holds.
    LaunchedEffect(retry) {
        volume = null
        volumeError = false
        try {
            volume = RetrofitClient.apiService.personalVolume()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            volumeError = true
        }
    }

    // Local shorthand that passes the state holders, not their current values, to the shared
    // toggle below.
    fun toggle(parent: BinaryNode, side: BinarySide) =
        toggle(scope, loadingLinksState, expandedLinksState, linkErrorsState, nodesState, parent, side)

    val rootNode = rootKey?.let(nodes::get)
    // Recomputed only when the node map, root or expanded set changes, not on unrelated
    // recompositions such as opening the dialog.
    val leftBranch = remember(nodes, rootKey, expandedLinks) {
        visibleBinaryBranchRows(nodes, rootKey, BinarySide.LEFT, expandedLinks)
    }
    val rightBranch = remember(nodes, rootKey, expandedLinks) {
        visibleBinaryBranchRows(nodes, rootKey, BinarySide.RIGHT, expandedLinks)
    }
    // Zips the two columns by index and pads the shorter one with null; for example, 3 left rows
    // and 1 right row give 3 pairs, and the last two have a null right side.
    val branchPairs = remember(leftBranch, rightBranch) {
        (0 until maxOf(leftBranch.size, rightBranch.size)).map { index ->
            leftBranch.getOrNull(index) to rightBranch.getOrNull(index)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 4.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text("Назад")
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    "Мой Fenbevan",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Disabled while any branch fetch runs, so a reset of the node map cannot race
                // with a launched fetch that later merges its branch into it.
                IconButton(
                    onClick = { retry++ },
                    enabled = !loading && loadingLinks.isEmpty(),
                ) { Icon(Icons.Filled.Refresh, contentDescription = "Обновить") }
            }
        }

        if (loading) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Text("Загружаем вашу Fenbevan-структуру…")
                }
            }
        }

        loadError?.let { message ->
            item {
                MessagePanel(
                    title = "Не удалось загрузить кабинет",
                    text = message,
                    retry = { retry++ },
                )
            }
        }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Личные PV · ЛО", style = MaterialTheme.typography.titleMedium)
                    // personal_pv is shown with the dot swapped for a comma, so "12.5" becomes
                    // "12,5 PV"; without a volume, the text depends on volumeError.
                    Text(
                        volume?.personal_pv?.replace('.', ',')?.let { "$it PV" }
                            ?: if (volumeError) "Не удалось загрузить" else "Загрузка…",
                        color = fenbevanGold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    volume?.let {
                        Text(
                            it.period_title,
                            color = fenbevanTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        val root = rootNode
        // Root card, headings, branch rows and footnote appear only once a root node is resolved.
        if (root != null) {
            item {
                BinaryPartnerCard(
                    node = root,
                    row = null,
                    primary = true,
                    expanded = expandedLinks,
                    busy = loadingLinks,
                    errors = linkErrors,
                    onToggle = { side -> toggle(root, side) },
                    onDetails = { selected = root },
                )
            }

            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Бинарная структура", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    Text("Загружено: ${nodes.size}", color = fenbevanTextSecondary, style = MaterialTheme.typography.labelSmall)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("↙ Левая ветвь", modifier = Modifier.weight(1f), color = fenbevanGreenLight, style = MaterialTheme.typography.labelLarge)
                    Text("Правая ветвь ↘", modifier = Modifier.weight(1f), color = fenbevanGold, style = MaterialTheme.typography.labelLarge)
                }
            }
            // With no visible rows on either side, each side gets a hint that says whether the
            // root has a link there at all.
            if (branchPairs.isEmpty()) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        BranchHint(root, BinarySide.LEFT, Modifier.weight(1f))
                        BranchHint(root, BinarySide.RIGHT, Modifier.weight(1f))
                    }
                }
            }
            // The item key joins both row keys and uses "_" for an empty side, for example "a|_",
            // so Compose can keep each row's state while rows are inserted above it.
            items(branchPairs, key = { "${it.first?.key ?: "_"}|${it.second?.key ?: "_"}" }) { pair ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The node is looked up again by row.key inside each callback, so toggle and
                    // details act on the node currently in the map rather than the one captured at
                    // composition.
                    Box(modifier = Modifier.weight(1f)) {
                        pair.first?.let { row ->
                            BinaryPartnerCard(
                                node = nodes.getValue(row.key),
                                row = row,
                                primary = false,
                                expanded = expandedLinks,
                                busy = loadingLinks,
                                errors = linkErrors,
                                onToggle = { side -> toggle(nodes.getValue(row.key), side) },
                                onDetails = { selected = nodes.getValue(row.key) },
                            )
                        }
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        pair.second?.let { row ->
                            BinaryPartnerCard(
                                node = nodes.getValue(row.key),
                                row = row,
                                primary = false,
                                expanded = expandedLinks,
                                busy = loadingLinks,
                                errors = linkErrors,
                                onToggle = { side -> toggle(nodes.getValue(row.key), side) },
                                onDetails = { selected = nodes.getValue(row.key) },
                            )
                        }
                    }
                }
            }
            item {
                Text(
                    "Расчёт PV, бинарная компрессия и реферальные агрегаты считаются сервером Fenbevan.",
                    color = fenbevanTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (!loading && loadError == null) {
            item {
                MessagePanel(
                    title = "Бинарная структура",
                    text = "Структура появится после активации участника и обновления бинарных агрегатов.",
                )
            }
        }
    }

    // Details dialog; missing counts and ID fall back to "—", and a null tree_numb is shown as 0.
    selected?.let { node ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = { TextButton(onClick = { selected = null }) { Text("Закрыть") } },
            title = { Text(partnerName(node)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("ID: ${node.visitor?.id ?: "—"}")
                    node.visitor?.login?.let { Text(it) }
                    Text("Позиция: ${node.tree_numb ?: 0L}")
                    Text("Левая ветвь: ${points(node.points_left)} PV · участников ${node.count_left ?: "—"}")
                    Text("Правая ветвь: ${points(node.points_right)} PV · участников ${node.count_right ?: "—"}")
                    // The activity line is omitted entirely when active is null, rather than shown
                    // as inactive.
                    node.active?.let { Text(if (it) "Активный участник" else "Неактивный участник") }
                }
            },
        )
    }
}

/**
 * Hint for a side with no rows: it says the position is free when the node has no link on that
 * side, and otherwise says to open it with +.
 */
@Composable
internal fun BranchHint(node: BinaryNode, side: BinarySide, modifier: Modifier) {
    Text(
        if (node.link(side) == null) "Свободная позиция" else "Откройте ветвь кнопкой +",
        modifier = modifier.padding(vertical = 10.dp),
        color = fenbevanTextSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Card for one tree node. primary selects the larger root layout, and row supplies the path label
 * for branch nodes. expanded, busy and errors are the screen's edge-key sets, passed on to
 * BranchPlus and read here for error lines.
 */
@Composable
internal fun BinaryPartnerCard(
    node: BinaryNode,
    row: BinaryRow?,
    primary: Boolean,
    expanded: Set<String>,
    busy: Set<String>,
    errors: Map<String, String>,
    onToggle: (BinarySide) -> Unit,
    onDetails: () -> Unit,
) {
    // Same key toggle uses to build edge keys, so the error lookup below matches what toggle
    // stores.
    val parentKey = node.positionKey()
    Card(
        onClick = onDetails,
        modifier = Modifier.fillMaxWidth().animateContentSize(),
    ) {
        Column(
            modifier = Modifier.padding(if (primary) 16.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(if (primary) 7.dp else 4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Branch label joins the path characters with " · " and shows depth + 1 as the
                // level; path "ЛП" at depth 1 gives "Л · П  ·  ур. 2". A path ending in 'П' uses
                // fenbevanGold, the colour of the right-branch heading.
                Text(
                    text = if (primary) {
                        "ОСНОВНОЙ АККАУНТ"
                    } else {
                        "${row?.path?.toList()?.joinToString(" · ").orEmpty()}  ·  ур. ${(row?.depth ?: 0) + 1}"
                    },
                    modifier = Modifier.weight(1f),
                    color = if (row?.path?.lastOrNull() == 'П') fenbevanGold else fenbevanGreenLight,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The status dot appears only when active is known.
                node.active?.let { active ->
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(if (active) fenbevanGreenLight else fenbevanGold, CircleShape),
                    )
                }
            }
            Text(
                partnerName(node),
                fontWeight = FontWeight.Bold,
                style = if (primary) {
                    MaterialTheme.typography.titleLarge
                } else {
                    MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 16.sp)
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The login is appended only on the primary card, and a missing visitor id shows "—".
            Text(
                "ID: ${node.visitor?.id ?: "—"}${if (primary) (node.visitor?.login?.let { " · $it" } ?: "") else ""}",
                color = fenbevanTextSecondary,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The root shows both sides as separate metrics; branch cards compress them into one
            // line to fit half the width.
            if (primary) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PvMetric("Слева PV", points(node.points_left), Modifier.weight(1f))
                    PvMetric("Справа PV", points(node.points_right), Modifier.weight(1f))
                }
            } else {
                Text(
                    "↙ ${points(node.points_left)} · ↘ ${points(node.points_right)}",
                    color = fenbevanGreenLight,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BranchPlus(node, BinarySide.LEFT, expanded, busy, errors, onToggle)
                Text(
                    if (primary) "Левая  •  Правая" else "Ветви",
                    color = fenbevanTextSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
                BranchPlus(node, BinarySide.RIGHT, expanded, busy, errors, onToggle)
            }
            // One error line per side whose edge key has a stored message; sides without an error
            // are skipped via return@forEach.
            BinarySide.entries.forEach { side ->
                val error = errors[binaryEdgeKey(parentKey, side)] ?: return@forEach
                Text(
                    "${if (side == BinarySide.LEFT) "Слева" else "Справа"}: $error. Нажмите + для повтора.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Expand/collapse button for one side of a node: a spinner while that edge loads, otherwise + or −
 * depending on expansion.
 */
@Composable
private fun BranchPlus(
    node: BinaryNode,
    side: BinarySide,
    expandedLinks: Set<String>,
    loadingLinks: Set<String>,
    linkErrors: Map<String, String>,
    onToggleLink: (BinarySide) -> Unit,
) {
    val edgeKey = binaryEdgeKey(node.positionKey(), side)
    // Same rule as toggle: an expanded edge with an error counts as collapsed, so the button shows
    // + and pressing it retries the fetch.
    val expanded = edgeKey in expandedLinks && linkErrors[edgeKey] == null
    val sideTitle = if (side == BinarySide.LEFT) "левую" else "правую"
    // Disabled when the node has no link on this side or the edge is already loading, so toggle is
    // never asked to start a second fetch for it.
    val canToggle = node.link(side) != null && edgeKey !in loadingLinks

    FilledTonalIconButton(
        onClick = { onToggleLink(side) },
        modifier = Modifier.size(48.dp),
        enabled = canToggle,
    ) {
        if (edgeKey in loadingLinks) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            val text = if (expanded) "Свернуть" else "Открыть"
            Icon(
                imageVector = if (expanded) Icons.Filled.Remove else Icons.Filled.Add,
                contentDescription = "$text $sideTitle ветвь ID ${node.visitor?.id}",
            )
        }
    }
}

/**
 * Small label-over-value block used for the root's left and right PV.
 */
@Composable
private fun PvMetric(label: String, value: String, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = fenbevanTextSecondary, style = MaterialTheme.typography.labelSmall)
        Text(
            value,
            color = fenbevanGold,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The display name falls back from a non-blank fullname to a non-blank firstname, then to title
 * and finally to "Участник"; title itself is not checked for blanks.
 */
private fun partnerName(node: BinaryNode): String =
    node.visitor?.fullname?.takeIf { it.isNotBlank() }
        ?: node.visitor?.firstname?.takeIf { it.isNotBlank() }
        ?: node.title
        ?: "Участник"

/**
 * Formats PV with Russian number formatting and at most two decimals, so 1234.567 becomes "1
 * 234,57"; null becomes "—". A new formatter is built on each call.
 */
private fun points(value: Double?): String =
    value?.let {
        NumberFormat.getNumberInstance(Locale.forLanguageTag("ru")).apply {
            maximumFractionDigits = 2
        }.format(it)
    } ?: "—"

// Expands or collapses a branch; a branch whose nodes are not loaded yet is fetched by its cursor.
internal fun toggle(
    scope: CoroutineScope,
    busy: MutableState<Set<String>>,
    expanded: MutableState<Set<String>>,
    errors: MutableState<Map<String, String>>,
    nodesState: MutableState<Map<String, BinaryNode>>,
    parent: BinaryNode,
    side: BinarySide,
) {
    // Delegates over the caller's holders, so writes here update the screen's state even from the
    // launched coroutine.
    var loadingLinks by busy
    var expandedLinks by expanded
    var linkErrors by errors
    var nodes by nodesState
    val key = binaryEdgeKey(parent.positionKey(), side)
    // A second press while the same edge is loading does nothing.
    if (key in loadingLinks) return
    // Collapsing only drops the key and keeps the fetched nodes, so reopening is instant; an edge
    // with an error falls through and is retried.
    if (key in expandedLinks && linkErrors[key] == null) {
        expandedLinks = expandedLinks - key
        return
    }
    // No link on this side means nothing to open, and state is left unchanged.
    val link = parent.link(side) ?: return
    // The edge is marked expanded and its old error cleared before any fetch, so the button reads
    // as open while the spinner shows.
    expandedLinks = expandedLinks + key
    linkErrors = linkErrors - key
    // If the child node is already in the map, from the initial tree or an earlier fetch, no
    // request is made.
    if (link.positionKey() in nodes) return
    loadingLinks = loadingLinks + key
    scope.launch {
        try {
            // Without a cursor the branch cannot be requested; this message, like the empty-branch
            // one below, is shown to the user as is.
            val cursor = link.cursor ?: throw IllegalStateException("Обновите сервер для раскрытия структуры")
            val branch = RetrofitClient.apiService.fenbevanBinary(cursor)
            if (branch.nodes.isEmpty()) throw IllegalStateException("Ветвь пока недоступна в Fenbevan")
            // Fetched nodes are merged by position key, and entries with an existing key are
            // replaced by the newer copies.
            nodes = nodes + branch.nodes.values.associateBy { it.positionKey() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // IllegalStateException messages are shown directly; other failures go through
            // friendlyError. The key stays in expandedLinks, so the edge reads as collapsed until
            // a retry succeeds.
            linkErrors = linkErrors + (key to if (error is IllegalStateException) error.message.orEmpty() else friendlyError(error))
        } finally {
            // Runs on success, failure and cancellation, so the button and refresh are never left
            // disabled.
            loadingLinks = loadingLinks - key
        }
    }
}
