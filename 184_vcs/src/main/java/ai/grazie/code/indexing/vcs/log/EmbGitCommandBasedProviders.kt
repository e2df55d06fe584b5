/*
 * Implements the repository queries by running git subcommands through one abstract `git` call and
 * parsing their text output. Each method builds an argument array, runs it against the repository
 * root, and turns trimmed output into values, giving null or an empty collection when git prints
 * nothing. Status collection reads a config value first, parses NUL-separated porcelain v2 output,
 * and, unless untracked files are already listed one by one, expands untracked directories with
 * `ls-files` calls in length-bounded chunks. The top-level parsers and the tree depth filter are
 * plain functions shared by these methods.
 */
package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbGitTreeEntry
import ai.grazie.code.indexing.vcs.ce.backport.GitProvidersUtil
import java.io.IOException
import java.nio.file.Path

/**
 * Implementations supply only `git`; every other member here has a default body built on it.
 */
interface EmbGitCommandBasedProviders : EmbGitProviders<Path> {

    /**
     * Arguments start at the subcommand, without the executable name, and the result is the
     * command's output text. Some callers below catch IOException or Exception, so a failing
     * command is expected to surface as a throw.
     */
    suspend fun git(args: Array<String>, repositoryRoot: Path): String

    override suspend fun getRemoteUrl(repositoryRoot: Path, remoteName: String): String? =
        git(arrayOf("remote", "get-url", remoteName), repositoryRoot).trim().ifEmpty { null }

    override suspend fun getRemotes(repositoryRoot: Path): List<String> = git(arrayOf("remote"), repositoryRoot)
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toList()

    /**
     * Two lookups: the short name of the checked-out branch, then its configured remote. A
     * detached HEAD makes `symbolic-ref --quiet` fail, which gives null, as does any failure of
     * the config lookup. For branch `main` the second key is `branch.main.remote`.
     */
    override suspend fun getCurrentBranchRemote(repositoryRoot: Path): String? {
        val branch = try {
            git(arrayOf("symbolic-ref", "--quiet", "--short", "HEAD"), repositoryRoot).trim()
        }
        catch (_: Exception) {
            return null
        }
        if (branch.isEmpty()) return null
        return try {
            git(arrayOf("config", "--get", "branch.$branch.remote"), repositoryRoot).trim().ifEmpty { null }
        }
        catch (_: Exception) {
            null
        }
    }

    override suspend fun lsTree(
        repositoryRoot: Path,
        revision: String,
        relativePath: String,
        depth: Int
    ): List<EmbGitTreeEntry> {
        // A depth of 1 asks for a non-recursive listing of direct children. Any other depth asks
        // for a recursive listing, which is only trimmed when depth exceeds 1, so a depth of 0 or
        // less returns every entry unfiltered.
        val output = lsTreeRaw(
            repositoryRoot,
            revision,
            relativePath,
            depth == 1
        )
        val allEntries = if (output != null) GitProvidersUtil.parseGitLsTree(output) else emptyList()
        return if (depth > 1) filterEntriesByDepth(allEntries, relativePath, depth) else allEntries
    }

    /**
     * `--literal-pathspecs` keeps glob characters in relativePath literal, and the exact path
     * match drops any other entries the listing yields, so the result is the entry for that path
     * or null.
     */
    override suspend fun lsTreeEntry(
        repositoryRoot: Path,
        revision: String,
        relativePath: String
    ): EmbGitTreeEntry? = git(
        arrayOf("--literal-pathspecs", "ls-tree", "-z", revision, "--", relativePath),
        repositoryRoot
    )
        .split('\u0000')
        .flatMap { GitProvidersUtil.parseGitLsTree(it) }
        .firstOrNull { it.path == relativePath }

    /**
     * `-r -t` recurses and also reports the tree entries themselves, not just files.
     */
    override suspend fun lsTreeRecursive(repositoryRoot: Path, revision: String): Map<String, List<EmbGitTreeEntry>> {
        val output = git(arrayOf("ls-tree", "-r", "-t", revision), repositoryRoot).trim().ifEmpty { null }
        return if (output != null) GitProvidersUtil.parseGitLsTreeRecursive(output) else emptyMap()
    }

    /**
     * Non-numeric output yields null instead of a throw.
     */
    override suspend fun fileSize(repositoryRoot: Path, revision: String, relativePath: String): Long? =
        git(arrayOf("cat-file", "-s", "$revision:$relativePath"), repositoryRoot).trim().ifEmpty { null }?.toLongOrNull()

    override suspend fun mergeBase(repositoryRoot: Path, revision1: String, revision2: String): String? =
        git(arrayOf("merge-base", revision1, revision2), repositoryRoot).trim().ifEmpty { null }

    override suspend fun revParse(repositoryRoot: Path, ref: String): String? =
        git(arrayOf("rev-parse", "--verify", ref), repositoryRoot).trim().ifEmpty { null }

    override suspend fun symbolicRef(repositoryRoot: Path, ref: String): String? =
        git(arrayOf("symbolic-ref", ref), repositoryRoot).trim().ifEmpty { null }

    /**
     * The `--symref` line looks like `ref: refs/heads/main<TAB>HEAD`, which yields
     * `refs/heads/main`; the full ref name is returned, not a short branch name.
     */
    override suspend fun lsRemoteDefaultBranch(repositoryRoot: Path, remote: String): String? {
        val output = git(arrayOf("ls-remote", "--symref", remote, "HEAD"), repositoryRoot).trim()
        val refLine = output.lineSequence().firstOrNull { it.startsWith("ref:") } ?: return null
        return refLine.substringAfter("ref:").substringBefore("\t").trim().ifEmpty { null }
    }

    /**
     * `--count=1` stops after the first matching ref, so any non-blank output means at least one
     * ref exists under that remote.
     */
    override suspend fun hasRemoteTrackingRefs(repositoryRoot: Path, remote: String): Boolean =
        git(arrayOf("for-each-ref", "--count=1", "--format=%(refname)", "refs/remotes/$remote/"), repositoryRoot).isNotBlank()

    suspend fun revListAncestors(repositoryRoot: Path, revision: String, maxCount: Int): List<String> =
        git(arrayOf("rev-list", "--max-count=$maxCount", revision), repositoryRoot)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()

    /**
     * `--no-renames` keeps renames out of the output as delete and add pairs, though the parser
     * still accepts rename and copy records.
     */
    suspend fun diffTreeNameStatus(repositoryRoot: Path, fromRevision: String, toRevision: String): List<EmbGitNameStatusEntry> {
        val output = git(
            arrayOf("diff-tree", "-r", "--name-status", "--no-renames", "-z", fromRevision, toRevision),
            repositoryRoot
        )
        return parseNameStatusZ(output)
    }

    /**
     * When the config asks for every untracked file, git already lists them individually;
     * otherwise normal mode collapses untracked directories and they are expanded afterwards.
     */
    suspend fun statusAgainstHead(repositoryRoot: Path, refreshStaleIndex: Boolean = false): EmbGitStatus {
        val listsEveryUntrackedFile = untrackedCacheListsEveryFile(repositoryRoot)
        val args = STATUS_ARGS + (if (listsEveryUntrackedFile) "--untracked-files=all" else "--untracked-files=normal")

        // The first run keeps `--no-optional-locks`. Only when the traced run reports a trivial
        // fsmonitor answer is the command repeated without it. A failed repeat falls back to the
        // traced output, and the flag in the result is true only when the repeat succeeded.
        if (refreshStaleIndex) {
            val traced = gitReportingFsmonitor(arrayOf("--no-optional-locks") + args, repositoryRoot)
            var refreshed: String? = null
            if (traced.fsmonitorAnsweredTrivially) {
                // Rerun without --no-optional-locks so git may refresh the index
                refreshed = try {
                    git(args, repositoryRoot)
                }
                catch (_: IOException) {
                    null
                }
            }

            suspend fun entriesOf(output: String): List<EmbGitStatusEntry> {
                val entries = parseStatusPorcelainV2Z(output)
                return if (listsEveryUntrackedFile) entries else listFilesInUntrackedDirectories(repositoryRoot, entries)
            }

            return EmbGitStatus(entriesOf(refreshed ?: traced.stdout), refreshed != null)
        }

        // Without the refresh request, `--no-optional-locks` stops git from taking the optional
        // index lock that a status refresh would use.
        val output = git(arrayOf("--no-optional-locks") + args, repositoryRoot)
        val entries = parseStatusPorcelainV2Z(output)
        val resolved = if (listsEveryUntrackedFile) entries
        else listFilesInUntrackedDirectories(repositoryRoot, entries)
        return EmbGitStatus(resolved, false)
    }

    /**
     * Only whole-string hex revisions are passed on. `--no-walk` lists just the given commits, and
     * `--ignore-missing` skips unknown ones instead of failing. The results are rev-list's own
     * output lines, not the input strings.
     */
    suspend fun existingCommits(repositoryRoot: Path, revisions: List<String>): List<String> {
        val candidates = revisions.filter { HEX_REVISION.matches(it) }
        if (candidates.isEmpty()) return emptyList()
        return git(arrayOf("rev-list", "--no-walk", "--ignore-missing", *candidates.toTypedArray()), repositoryRoot)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
    }
}

// Abbreviated or full hex revision, from 4 up to 64 characters.
internal val HEX_REVISION: Regex = Regex("[0-9a-fA-F]{4,64}")

@Suppress("SpellCheckingInspection") private const val NO_OPTIONAL_LOCKS: String = "--no-optional-locks"
/**
 * Porcelain v2 with `-z` separates records with NUL, and `--no-renames` keeps out rename records,
 * which the parser would skip.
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
    // Untracked records whose path ends in `/` are directories collapsed by normal mode; every
    // other record is kept as is.
    val (directories, others) = entries.partition { it.type == '?' && it.path.endsWith('/') }

    val chunks = chunkedByLength(directories.map { it.path }, MAX_PATHSPEC_CHARS)
    val files = mutableListOf<String>()
    for (chunk in chunks) {
        val output = git(
            arrayOf("--literal-pathspecs", "ls-files", "--others", "--exclude-standard", "-z", "--", *chunk.toTypedArray()),
            repositoryRoot,
        )
        // The trailing NUL leaves an empty last piece, which the filter drops.
        output.split('\u0000').filterTo(files) { it.isNotEmpty() }
    }
    // Expanded files come after the kept records, so the input order is not preserved.
    return others + files.map { path ->
        EmbGitStatusEntry('?', "??", path)
    }
}

/**
 * Greedy packing: a new chunk starts only when the current one is non-empty and the item would
 * pass the limit, so an item longer than maxChars still gets a chunk of its own. With maxChars 10
 * and items `abcd`, `efgh`, `ij`: lengths reach 5 and then 10, and `ij` (10 + 2 > 10) opens a
 * second chunk.
 */
private fun chunkedByLength(items: List<String>, maxChars: Int): List<List<String>> {
    val chunks = mutableListOf<List<String>>()
    var chunk = mutableListOf<String>()
    var length = 0
    for (item in items) {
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
    // An ordinary record `1 XY sub mH mI mW hH hI path` has 9 fields and an unmerged one has 11,
    // so the limit keeps spaces inside the path. An untracked record is `? path`, so the path
    // starts at index 2. The empty piece after the last NUL fails the length check.
    when (record[0]) {
        '1' -> {
            val f = record.split(' ', limit = 9)
            if (f.size == 9) EmbGitStatusEntry('1', f[1], f[8]) else null
        }
        '?' -> EmbGitStatusEntry('?', "??", record.substring(2))
        'u' -> {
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
    // Dropping empty pieces removes the one after the trailing NUL, so first() below cannot fail.
    val fields = raw.split('\u0000').filter { it.isNotEmpty() }
    val entries = mutableListOf<EmbGitNameStatusEntry>()
    var index = 0
    while (index < fields.size) {
        val statusField = fields[index++]
        val status = statusField.first()
        // `R100` gives status R and score 100, while a bare `M` leaves an empty string and a null
        // score.
        val score = statusField.drop(1).toIntOrNull()
        when (status) {
            'R', 'C' -> {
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
    // `rev:path` names the tree at that path, so a plain ls-tree lists its children: `HEAD` and
    // `src` give `HEAD:src`, and an empty path lists the root of the revision.
    val reply = if (directChildrenOnly) {
        // Non-recursive listing of the direct children of the path.
        val separator = if (relativePath.isEmpty()) "" else ":"
        git(arrayOf("ls-tree", "$revision$separator$relativePath"), repositoryRoot)
    } else {
        val args: Array<String> = if (relativePath.isEmpty()) {
            arrayOf("ls-tree", "-r", "-t", revision)
        } else {
            arrayOf("ls-tree", "-r", "-t", revision, "--", relativePath)
        }
        git(args, repositoryRoot)
    }
    // Blank output becomes null, which lsTree turns into an empty list.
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

    // With basePath `src/main` (depth 2) and maxDepth 2, `src/main/a/b.kt` has depth 4 and
    // relative depth 2, so it is kept; `src/main` itself (0) and `src` (-1) are dropped.
    return entries.filter { entry ->
        val absoluteDepth = entry.path.count { it == '/' } + 1
        val relativeDepth = absoluteDepth - basePathDepth
        // Nested at least 1 level deep, but not the same depth as the path itself.
        relativeDepth in 1..maxDepth
    }
}
