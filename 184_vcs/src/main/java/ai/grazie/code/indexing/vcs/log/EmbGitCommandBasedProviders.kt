package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbGitTreeEntry
import ai.grazie.code.indexing.vcs.ce.backport.GitProvidersUtil
import java.io.IOException
import java.nio.file.Path

internal interface EmbGitCommandBasedProviders : EmbGitProviders<Path> {

    suspend fun git(args: Array<String>, repositoryRoot: Path): String

    override suspend fun getRemoteUrl(repositoryRoot: Path, remoteName: String): String? =
        git(arrayOf("remote", "get-url", remoteName), repositoryRoot).trim().ifEmpty { null }

    override suspend fun getRemotes(repositoryRoot: Path): List<String> = git(arrayOf("remote"), repositoryRoot)
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toList()

    override suspend fun getCurrentBranchRemote(repositoryRoot: Path): String? {
        // A detached HEAD makes symbolic-ref fail, which yields null rather than an exception.
        val branch = try {
            git(arrayOf("symbolic-ref", "--quiet", "--short", "HEAD"), repositoryRoot).trim()
        }
        catch (_: Exception) {
            return null
        }
        if (branch.isEmpty()) return null
        // A branch without a configured remote makes "config --get" fail; that also maps to null.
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
        // Only depth == 1 is passed down as a flag; for depth > 1 the parsed entries are trimmed
        // by filterEntriesByDepth, and depth <= 1 returns them unchanged.
        val output = lsTreeRaw(
            repositoryRoot,
            revision,
            relativePath,
            depth == 1
        )
        val allEntries = if (output != null) GitProvidersUtil.parseGitLsTree(output) else emptyList()
        return if (depth > 1) filterEntriesByDepth(allEntries, relativePath, depth) else allEntries
    }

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

    override suspend fun lsTreeRecursive(repositoryRoot: Path, revision: String): Map<String, List<EmbGitTreeEntry>> {
        val output = git(arrayOf("ls-tree", "-r", "-t", revision), repositoryRoot).trim().ifEmpty { null }
        return if (output != null) GitProvidersUtil.parseGitLsTreeRecursive(output) else emptyMap()
    }

    override suspend fun fileSize(repositoryRoot: Path, revision: String, relativePath: String): Long? =
        git(arrayOf("cat-file", "-s", "$revision:$relativePath"), repositoryRoot).trim().ifEmpty { null }?.toLongOrNull()

    override suspend fun mergeBase(repositoryRoot: Path, revision1: String, revision2: String): String? =
        git(arrayOf("merge-base", revision1, revision2), repositoryRoot).trim().ifEmpty { null }

    override suspend fun revParse(repositoryRoot: Path, ref: String): String? =
        git(arrayOf("rev-parse", "--verify", ref), repositoryRoot).trim().ifEmpty { null }

    override suspend fun symbolicRef(repositoryRoot: Path, ref: String): String? =
        git(arrayOf("symbolic-ref", ref), repositoryRoot).trim().ifEmpty { null }

    override suspend fun lsRemoteDefaultBranch(repositoryRoot: Path, remote: String): String? {
        val output = git(arrayOf("ls-remote", "--symref", remote, "HEAD"), repositoryRoot).trim()
        // For "ref: refs/heads/main\tHEAD" this yields "refs/heads/main"; with no "ref:" line the
        // result is null.
        val refLine = output.lineSequence().firstOrNull { it.startsWith("ref:") } ?: return null
        return refLine.substringAfter("ref:").substringBefore("\t").trim().ifEmpty { null }
    }

    override suspend fun hasRemoteTrackingRefs(repositoryRoot: Path, remote: String): Boolean =
        git(arrayOf("for-each-ref", "--count=1", "--format=%(refname)", "refs/remotes/$remote/"), repositoryRoot).isNotBlank()

    suspend fun revListAncestors(repositoryRoot: Path, revision: String, maxCount: Int): List<String> =
        git(arrayOf("rev-list", "--max-count=$maxCount", revision), repositoryRoot)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()

    suspend fun diffTreeNameStatus(repositoryRoot: Path, fromRevision: String, toRevision: String): List<EmbGitNameStatusEntry> {
        val output = git(
            arrayOf("diff-tree", "-r", "--name-status", "--no-renames", "-z", fromRevision, toRevision),
            repositoryRoot
        )
        return parseNameStatusZ(output)
    }

    suspend fun statusAgainstHead(repositoryRoot: Path, refreshStaleIndex: Boolean = false): EmbGitStatus {
        val listsEveryUntrackedFile = untrackedCacheListsEveryFile(repositoryRoot)
        // With "normal", git reports an untracked directory as one entry, so those entries are
        // expanded into files afterwards; "all" already lists each file.
        val args = STATUS_ARGS + (if (listsEveryUntrackedFile) "--untracked-files=all" else "--untracked-files=normal")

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

            // The second flag is true only when the rerun succeeded; if it threw IOException, the
            // traced output is parsed instead.
            return EmbGitStatus(entriesOf(refreshed ?: traced.stdout), refreshed != null)
        }

        val output = git(arrayOf("--no-optional-locks") + args, repositoryRoot)
        val entries = parseStatusPorcelainV2Z(output)
        val resolved = if (listsEveryUntrackedFile) entries
        else listFilesInUntrackedDirectories(repositoryRoot, entries)
        return EmbGitStatus(resolved, false)
    }

    suspend fun existingCommits(repositoryRoot: Path, revisions: List<String>): List<String> {
        // Only strings matching HEX_REVISION reach rev-list, and git is not run at all when none
        // match. --ignore-missing drops unknown commits from the output instead of failing.
        val candidates = revisions.filter { HEX_REVISION.matches(it) }
        if (candidates.isEmpty()) return emptyList()
        return git(arrayOf("rev-list", "--no-walk", "--ignore-missing", *candidates.toTypedArray()), repositoryRoot)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
    }
}
