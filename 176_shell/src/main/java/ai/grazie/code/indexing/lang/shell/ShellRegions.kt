package ai.grazie.code.indexing.lang.shell

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode

/**
 * Tolerant statement-level splitting of a whole shell file.
 *
 * Instead of discarding the whole file on a parse error, the erroneous stretch is re-parsed on
 * its own and, if it still fails, split at the statement starts of its minimum indent, recursing
 * into block bodies. Whatever still cannot be parsed stays as a raw region.
 *
 * [parse] must parse the given text as a whole source and return its root.
 */
internal class ShellRegions(private val parse: (CharSequence) -> EmbSyntaxNode) {

    /**
     * Splits [text] into regions covering the whole source, using [tree] (parsed from it) as the
     * whole-source root. When [mergeLimit] is positive, runs of adjacent clean regions are joined
     * into regions of at most that many characters, as long as the joined text still parses cleanly.
     */
    fun split(text: CharSequence, tree: EmbSyntaxNode = parse(text), mergeLimit: Int = 0): List<ShellRegion> {
        // Lazy, so a file that parses cleanly never scans for statement starts.
        val starts by lazy { ShellStatementStarts.find(text) }
        val topLevelStarts by lazy { starts.filter { it.indent == 0 }.map { it.offset } }

        val regions = mutableListOf<ShellRegion>()
        var start = 0
        var tree = tree
        var reparses = 0
        while (true) {
            // First top-level child whose subtree contains an error.
            val bad = tree.children().firstOrNull { it.hasError() }
            if (bad != null) {
                // Node offsets are relative to the remainder parsed from start, so they are
                // shifted to file offsets.
                val badStart = start + bad.startOffset.toInt()
                if (badStart > start) regions += resolve(text, starts, start, badStart)
                // The counter is read before it is incremented, allowing MAX_REPARSES re-parses.
                // After that next is null and the rest of the file becomes one resolved region.
                val next = topLevelStarts.firstOrNull { it > badStart }?.takeIf { reparses++ < MAX_REPARSES }
                regions += resolve(text, starts, badStart, next ?: text.length)
                // Without a later top-level statement (or once the re-parse budget is spent) the rest
                // of the file is covered by the region resolved above.
                if (next != null) {
                    start = next
                    tree = parse(text.subSequence(start, text.length))
                    continue
                }
            } else {
                regions += ShellRegion(start, text.length, tree, scopes = emptyList())
            }
            break
        }
        // A zero or negative limit disables merging.
        return if (mergeLimit > 0) merge(text, regions, mergeLimit) else regions
    }

    /**
     * Resolves the `[start, end)` range. If it does not parse cleanly, it is split at the statement
     * starts inside it that have the minimum indent, and each piece is resolved recursively; pieces
     * after the first get the block header of the line at [start] appended to their scopes.
     * `depth` counts nested splits, capped at [MAX_DEPTH].
     */
    private fun resolve(
        text: CharSequence, starts: List<StatementStart>, start: Int, end: Int,
        scopes: List<String> = emptyList(), depth: Int = 0,
    ): List<ShellRegion> {
        val tree = parse(text.subSequence(start, end))
        if (!tree.hasError()) return listOf(ShellRegion(start, end, tree, scopes))
        // Strictly inside, so start is never a split point and every piece is shorter than the
        // range, which ends the recursion.
        val inside = starts.between(start, end)
        val minIndent = inside.minOfOrNull { it.indent }
        // Without an inner statement start there is nothing to split on, so the range stays raw
        // with a null tree.
        if (minIndent == null || depth >= MAX_DEPTH) return listOf(ShellRegion(start, end, null, scopes))
        // E.g. start 0, min-indent starts at 10 and 25, and end 40 give the pieces [0,10), [10,25)
        // and [25,40).
        val bounds = listOf(start) + inside.filter { it.indent == minIndent }.map { it.offset } + end
        val header = blockHeader(text, start)
        // Only later pieces lie inside the block; the first piece holds the header line itself.
        val innerScopes = if (header != null) scopes + header else scopes
        return bounds.zipWithNext().mapIndexed { i, (a, b) ->
            resolve(text, starts, a, b, scopes = if (i == 0) scopes else innerScopes, depth + 1)
        }.flatten()
    }

    /**
     * Merges runs of adjacent, already-clean regions (parsed [ShellRegion.tree] != null) sharing the
     * same enclosing [ShellRegion.scopes], up to [limit] characters per run. A merged region must parse
     * cleanly ([hasError] re-checks each merge). First tries the whole run, then falls back to joining
     * each region onto the previous one. Broken regions and scope changes flush the run and stay as-is.
     */
    private fun merge(text: CharSequence, regions: List<ShellRegion>, limit: Int): List<ShellRegion> {
        val out = mutableListOf<ShellRegion>()
        val run = mutableListOf<ShellRegion>()
        for (region in regions) {
            // The limit is measured from the run's first start to this region's end.
            if (run.isEmpty() || region.tree == null ||
                run.first().scopes != region.scopes || region.end - run.first().start > limit
            ) flushRun(run, out, text)
            if (region.tree != null) run += region else out += region
        }
        flushRun(run, out, text)
        return out
    }

    private fun flushRun(run: MutableList<ShellRegion>, out: MutableList<ShellRegion>, text: CharSequence) {
        val whole = if (run.size > 1) joined(text, run.first(), run.last()) else null
        if (whole != null) {
            out += whole
        } else {
            // Join each region into the output's last region while the result stays clean;
            // emit it as-is otherwise.
            val base = out.size
            for (r in run) {
                val last = if (out.size > base) out.last() else null
                // Only adjacent clean regions with equal scopes join, and only within this run,
                // so a joined region stays within the run's span.
                val next = last?.takeIf { it.tree != null && it.end == r.start && it.scopes == r.scopes }
                    ?.let { joined(text, it, r) }
                if (next != null) out[out.lastIndex] = next else out += r
            }
        }
        run.clear()
    }

    private fun joined(text: CharSequence, a: ShellRegion, b: ShellRegion): ShellRegion? {
        val merged = parse(text.subSequence(a.start, b.end))
        return if (merged.hasError()) null else ShellRegion(a.start, b.end, merged, a.scopes)
    }

    /** Cleaned header of a block opener on the line starting at [blockStart], or null. */
    private fun blockHeader(text: CharSequence, blockStart: Int): String? =
        ShellBlocks.lineAt(text, blockStart).takeIf { ShellBlocks.opensBlock(it) }?.let(ShellBlocks::scopeName)

    private companion object {
        // Guards resolve() recursion.
        internal const val MAX_DEPTH = 6

        // Bounds re-parses over a single (potentially huge) file so a pathological input can't blow up.
        internal const val MAX_REPARSES = 16

        /** Statement starts with offsets strictly inside `(start, end)`. */
        fun List<StatementStart>.between(start: Int, end: Int): List<StatementStart> {
            // Assumes starts are sorted by offset. An insertion point -i-1 becomes i, so from is
            // the first offset > start and to the first offset >= end.
            val from = binarySearch { it.offset.compareTo(start + 1) }.let { if (it < 0) -it - 1 else it }
            val to = binarySearch { it.offset.compareTo(end) }.let { if (it < 0) -it - 1 else it }
            return subList(from, maxOf(from, to))
        }

        // Uses an explicit stack so deep trees cannot overflow the call stack.
        fun EmbSyntaxNode.hasError(): Boolean {
            val todo = ArrayDeque(listOf(this))
            while (todo.isNotEmpty()) {
                val node = todo.removeLast()
                if (node.errorMessage != null) return true
                node.children().forEach(todo::addLast)
            }
            return false
        }
    }
}
