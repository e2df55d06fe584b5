package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitTreeEntry
import java.io.IOException
import java.nio.file.Path

// Abbreviated or full hex revision, from 4 up to 64 characters.
internal val HEX_REVISION: Regex = Regex("[0-9a-fA-F]{4,64}")

@Suppress("SpellCheckingInspection") private const val NO_OPTIONAL_LOCKS: String = "--no-optional-locks"
/**
 * With --no-renames a rename shows up as a deletion plus an addition, so no '2' records appear for
 * the parser to skip.
 */
internal val STATUS_ARGS: Array<String> = arrayOf("status", "--porcelain=v2", "-z", "--no-renames")

// Upper bound on the total length of the paths passed to a single git invocation.
private const val MAX_PATHSPEC_CHARS = 16_000

/**
 * True only when the repository's effective `status.showUntrackedFiles` value is `all`.
 *
 * `git config --get` fails when the key is unset; the failure surfaces as a thrown IOException
 * that we treat as not-`all`.
 */
internal suspend fun EmbGitCommandBasedProviders.untrackedCacheListsEveryFile(repositoryRoot: Path): Boolean {
    val configured = try {
        git(arrayOf("config", "--get", "status.showUntrackedFiles"), repositoryRoot).trim()
    } catch (_: IOException) {
        return false
    }
    return configured == "all"
}

/**
 * Replaces untracked directory entries (`dir/`) with the untracked files inside them,
 * listed with `git ls-files --others --exclude-standard`. The directory paths are passed
 * in chunks so that a single command line stays within [MAX_PATHSPEC_CHARS].
 */
internal suspend fun EmbGitCommandBasedProviders.listFilesInUntrackedDirectories(
    repositoryRoot: Path,
    entries: List<EmbGitStatusEntry>,
): List<EmbGitStatusEntry> {
    // Only untracked records whose path ends in '/' are directories, and every other entry passes
    // through unchanged.
    val (directories, others) = entries.partition { it.type == '?' && it.path.endsWith('/') }

    // With no directories there are no chunks, so git is never run.
    val chunks = chunkedByLength(directories.map { it.path }, MAX_PATHSPEC_CHARS)
    val files = mutableListOf<String>()
    for (chunk in chunks) {
        val output = git(
            arrayOf("--literal-pathspecs", "ls-files", "--others", "--exclude-standard", "-z", "--", *chunk.toTypedArray()),
            repositoryRoot,
        )
        output.split('\u0000').filterTo(files) { it.isNotEmpty() }
    }
    return others + files.map { path ->
        EmbGitStatusEntry('?', "??", path)
    }
}

private fun chunkedByLength(items: List<String>, maxChars: Int): List<List<String>> {
    val chunks = mutableListOf<List<String>>()
    var chunk = mutableListOf<String>()
    var length = 0
    for (item in items) {
        // The isNotEmpty check lets a path longer than maxChars form a chunk of its own instead of
        // emitting an empty chunk. With maxChars 10, "abcd" and "efgh" count 5 + 5 = 10 and share
        // a chunk, while a following "ij" starts a new one.
        if (chunk.isNotEmpty() && length + item.length > maxChars) {
            chunks.add(chunk)
            chunk = mutableListOf()
            length = 0
        }
        chunk.add(item)
        // +1 accounts for the separator between arguments.
        length += item.length + 1
    }
    if (chunk.isNotEmpty()) chunks.add(chunk)
    return chunks
}

/**
 * Parses `git status --porcelain=v2 -z` output. Ordinary (`1`) and unmerged (`u`) records are split
 * on spaces with a limit, so a path containing spaces stays whole in the last field; records without
 * the expected number of fields are skipped.
 */
fun parseStatusPorcelainV2Z(raw: String): List<EmbGitStatusEntry> = raw.split('\u0000').mapNotNull { record ->
    if (record.length < 2) return@mapNotNull null
    when (record[0]) {
        '1' -> {
            // An ordinary record has nine space-separated fields with the path last, so the limit
            // keeps spaces inside the path intact. f[1] is the two-letter XY status.
            val f = record.split(' ', limit = 9)
            if (f.size == 9) EmbGitStatusEntry('1', f[1], f[8]) else null
        }
        '?' -> EmbGitStatusEntry('?', "??", record.substring(2))
        'u' -> {
            // Unmerged records carry eleven fields, again with the path last.
            val f = record.split(' ', limit = 11)
            if (f.size == 11) EmbGitStatusEntry('u', f[1], f[10]) else null
        }
        else -> null // Other record kinds are skipped.
    }
}

/**
 * Parses `--name-status -z` output: each status field is followed by a path, or, for renames
 * and copies, by the old path and then the new one. Parsing stops at an incomplete record.
 */
fun parseNameStatusZ(raw: String): List<EmbGitNameStatusEntry> {
    val fields = raw.split('\u0000').filter { it.isNotEmpty() }
    val entries = mutableListOf<EmbGitNameStatusEntry>()
    var index = 0
    while (index < fields.size) {
        val statusField = fields[index++]
        val status = statusField.first()
        // The similarity score follows the letter, so "R100" gives 100 and a plain "M" gives null.
        val score = statusField.drop(1).toIntOrNull()
        when (status) {
            'R', 'C' -> {
                // A rename or copy needs both an old and a new path, so a record missing either
                // stops parsing.
                if (index + 1 >= fields.size) break
                val oldPath = fields[index++]
                entries.add(EmbGitNameStatusEntry(status, score, fields[index++], oldPath))
            }
            else -> {
                if (index >= fields.size) break
                entries.add(EmbGitNameStatusEntry(status, score, fields[index++]))
            }
        }
    }
    return entries
}

internal suspend fun EmbGitCommandBasedProviders.lsTreeRaw(
    repositoryRoot: Path,
    revision: String,
    relativePath: String,
    directChildrenOnly: Boolean,
): String? {
    val reply = if (directChildrenOnly) {
        // Non-recursive listing of the direct children of the path.
        val separator = if (relativePath.isEmpty()) "" else ":"
        // "rev:path" names the tree at that path, so ls-tree lists its children, and an empty path
        // lists the root tree of rev.
        git(arrayOf("ls-tree", "$revision$separator$relativePath"), repositoryRoot)
    } else {
        val args: Array<String> = if (relativePath.isEmpty()) {
            arrayOf("ls-tree", "-r", "-t", revision)
        } else {
            arrayOf("ls-tree", "-r", "-t", revision, "--", relativePath)
        }
        git(args, repositoryRoot)
    }
    return reply.trim().ifEmpty { null }
}

// Keeps the entries nested between 1 and maxDepth levels below basePath.
internal fun filterEntriesByDepth(
    entries: List<EmbGitTreeEntry>,
    basePath: String,
    maxDepth: Int,
): List<EmbGitTreeEntry> {
    // Depth is counted relative to the basePath, ease the interval check below.
    val basePathDepth = if (basePath.isEmpty()) 0 else basePath.count { it == '/' } + 1

    return entries.filter { entry ->
        val absoluteDepth = entry.path.count { it == '/' } + 1
        // With basePath "a/b" at depth 2, "a/b/c/d" has depth 4 and a relative depth of 2.
        val relativeDepth = absoluteDepth - basePathDepth
        // Nested at least 1 level deep, but not the same depth as the path itself.
        relativeDepth in 1..maxDepth
    }
}
