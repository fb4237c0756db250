/*
 * Flattens a map of binary nodes into ordered display rows, either for the whole expanded tree or
 * for one expanded branch under a parent. Nodes and links build the same visitor-and-tree key, so
 * a child link looks up its node in the map directly. Both walks pop rows from a stack with right
 * pushed before left, which lists each left subtree first. Both skip keys that are missing from
 * the map or already visited.
 */
package com.fenbevan.partner.data.model

import java.util.ArrayDeque

/**
 * Prefers the visitor id over the node id, and a null tree_numb counts as 0, so visitor 7 in tree
 * 2 gives "7:2".
 */
internal fun BinaryNode.positionKey(): String = "${visitor?.id ?: id}:${tree_numb ?: 0}"

/**
 * Returns null when the link has no visitor_id, so that child is never pushed.
 */
internal fun BinaryLink.positionKey(): String? = visitor_id?.let { "$it:${tree_numb ?: 0}" }

internal fun BinaryNode.link(side: BinarySide): BinaryLink? = when (side) {
    BinarySide.LEFT -> left_node
    BinarySide.RIGHT -> right_node
}

internal fun binaryEdgeKey(key: String, side: BinarySide): String =
    "$key/${side.name}"

/**
 * Expands only the requested branch. Its expanded descendants are shown
 * depth-first; branches collapsed by the user remain their roots.
 */
internal fun visibleBinaryBranchRows(
    nodes: Map<String, BinaryNode>,
    root: String?,
    side: BinarySide,
    expandedEdges: Set<String>,
): List<BinaryRow> {
    val parent = nodes[root] ?: return emptyList()
    // The branch is shown only if the parent's edge for this side, such as "<key>/LEFT", is in the
    // expanded set.
    if (binaryEdgeKey(parent.positionKey(), side) !in expandedEdges) return emptyList()

    val startKey = parent.link(side)?.positionKey() ?: return emptyList()
    val pending = ArrayDeque<BinaryRow>().apply {
        add(BinaryRow(startKey, 1, side.pathMark))
    }
    // Seeding visited with the parent keeps a cycle from listing the parent again inside its own
    // branch.
    val visited = mutableSetOf(parent.positionKey())
    val result = mutableListOf<BinaryRow>()

    while (pending.isNotEmpty()) {
        val row = pending.removeLast()
        val node = nodes[row.key] ?: continue
        // The map lookup runs first, so a key with no node is skipped without being marked
        // visited.
        if (!visited.add(row.key)) continue

        result.add(row)
        listOf(BinarySide.RIGHT, BinarySide.LEFT).forEach { childSide ->
            if (binaryEdgeKey(row.key, childSide) in expandedEdges) {
                node.link(childSide)?.positionKey()?.let { childKey ->
                    pending.add(
                        BinaryRow(
                            key = childKey,
                            depth = row.depth + 1,
                            path = row.path + childSide.pathMark,
                        )
                    )
                }
            }
        }
    }
    return result
}

internal fun visibleBinaryRows(
    nodes: Map<String, BinaryNode>,
    root: String?,
    expanded: Set<String>,
): List<BinaryRow> {
    if (root == null) return emptyList()
    val pending = ArrayDeque<BinaryRow>().apply { add(BinaryRow(key = root, depth = 0, path = "")) }
    val visited = mutableSetOf<String>()
    val result = mutableListOf<BinaryRow>()

    while (pending.isNotEmpty()) {
        val row = pending.removeLast()
        val node = nodes[row.key] ?: continue
        if (!visited.add(row.key)) continue
        result.add(row)
        if (row.key in expanded) {
            // Push right first so the left subtree is popped and shown
            // immediately below the parent, followed by the right subtree.
            node.right_node?.positionKey()?.let {
                pending.add(BinaryRow(key = it, depth = row.depth + 1, path = row.path + "П"))
            }
            node.left_node?.positionKey()?.let {
                pending.add(BinaryRow(key = it, depth = row.depth + 1, path = row.path + "Л"))
            }
        }
    }
    return result
}
