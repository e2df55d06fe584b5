/*
 * Answers the indexing's git questions by running the git program in a repository root and turning
 * its text output into model values. Most methods build an argument array and pass it to git,
 * which forwards to the shared JVM git runner; log and headCommit instead go through
 * JVMGitLogProvider and convert its commits with toEmb. The -z name-status output of the two
 * change methods goes through changeSet, which sorts entries by status letter into added, removed
 * and modified sets of normalized relative paths. The batch reader receives this provider as a
 * constructor argument.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitBatchReader
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitCommitMeta
import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbGitUser
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.vcs.ce.backport.GitBatchCatFileReader
import ai.grazie.code.indexing.vcs.localChanges.MergedChangeSet
import ai.grazie.code.indexing.vcs.log.EmbGitCommandBasedProviders
import ai.grazie.code.indexing.vcs.log.parseNameStatusZ
import ai.grazie.code.vcs.jvm.JVMGitLogProvider
import ai.grazie.code.vcs.jvm.JVMGitRelativePath
import ai.grazie.code.vcs.model.GitCommit
import java.io.IOException
import java.nio.file.Path
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * The git queries of the indexing, answered by the `git` program in the repository: commits through
 * [JVMGitLogProvider], everything else through `git` commands.
 */
@OptIn(ExperimentalTime::class)
class EmbGitProvidersImpl : EmbGitCommandBasedProviders {
    /**
     * All the command-based methods below call this override, so replacing it changes how every
     * one of them runs git.
     */
    override suspend fun git(args: Array<String>, repositoryRoot: Path): String = ai.grazie.code.vcs.jvm.git(args, repositoryRoot)

    /** The root of the repository that holds [path]; null when it is in none. */
    override suspend fun getRepositoryRoot(path: Path): Path? = try {
        // rev-parse --show-toplevel prints the root followed by a newline, so trim removes the
        // newline before the Path is built.
        Path.of(git(arrayOf("rev-parse", "--show-toplevel"), path).trim())
    } catch (_: IOException) {
        null
    }

    /**
     * The range and the strict flag pass straight to JVMGitLogProvider, and each returned commit
     * is converted by toEmb.
     */
    override suspend fun log(range: Pair<String, String>, repositoryRoot: Path, strict: Boolean): List<EmbGitCommit> =
        JVMGitLogProvider.log(range, repositoryRoot.toFile(), strict).map { it.toEmb() }

    /**
     * Null when the log provider reports no head commit.
     */
    override suspend fun headCommit(repositoryRoot: Path): EmbGitCommit? = JVMGitLogProvider.headCommit(repositoryRoot.toFile())?.toEmb()

    /** Changes of the working tree not yet staged. */
    override suspend fun localChanges(repositoryRoot: Path): EmbGitFilesChangeSet<Path> =
        changeSet(git(arrayOf("diff", "--name-status", "--no-renames", "-z"), repositoryRoot))

    /**
     * Compares the index with HEAD (--cached) for the given paths only. The -- separator stops
     * paths from being read as revisions or options, and an empty paths list leaves the whole
     * index in the diff.
     */
    override suspend fun cachedChanges(repositoryRoot: Path, paths: List<String>, ignoreWhitespace: Boolean): EmbGitFilesChangeSet<Path> {
        val whitespace = if (ignoreWhitespace) listOf("--ignore-all-space") else emptyList()
        val args = listOf("diff", "--cached", "--name-status", "--no-renames", "-z") + whitespace + "--" + paths
        return changeSet(git(args.toTypedArray(), repositoryRoot))
    }

    /**
     * Lists untracked files that the standard exclude rules do not ignore. With -z, names are
     * separated by NUL bytes, so names with spaces or newlines survive. The trailing NUL leaves an
     * empty last element, which the filter drops.
     */
    override suspend fun getUntracked(repositoryRoot: Path): Set<EmbNormalizedRelativePath<Path>> =
        git(arrayOf("ls-files", "--others", "--exclude-standard", "-z"), repositoryRoot).split('\u0000')
            .filter { it.isNotEmpty() }.mapTo(mutableSetOf()) { normalized(it) }

    /**
     * The revision:path argument makes git show print the file's content as of that revision.
     */
    override suspend fun getContentsAtRevision(
        repositoryRoot: Path,
        revision: String,
        relativePath: EmbNormalizedRelativePath<Path>,
        ignoreWhitespace: Boolean,
    ): String = git(arrayOf("show", "$revision:${relativePath.path}"), repositoryRoot)

    /**
     * Both range ends are passed as separate revision arguments, and the output is limited to the
     * paths after --. With ignoreWhitespace, --ignore-all-space comes before the revisions. The
     * raw patch text is returned.
     */
    override suspend fun diff(repositoryRoot: Path, range: Pair<String, String>, paths: List<String>, ignoreWhitespace: Boolean): String {
        val whitespace = if (ignoreWhitespace) listOf("--ignore-all-space") else emptyList()
        val args = listOf("diff") + whitespace + range.first + range.second + "--" + paths
        return git(args.toTypedArray(), repositoryRoot)
    }

    /**
     * Wraps the three sets as given in a MergedChangeSet; changeSet below builds its results
     * through this method.
     */
    override fun createChangeSet(
        added: Set<EmbNormalizedRelativePath<Path>>,
        removed: Set<EmbNormalizedRelativePath<Path>>,
        modified: Set<EmbNormalizedRelativePath<Path>>,
    ): EmbGitFilesChangeSet<Path> = MergedChangeSet(added, removed, modified)

    /** The remote branches that contain [revision]. */
    override suspend fun getBranches(repositoryRoot: Path, revision: String): Set<String> =
        git(arrayOf("branch", "-r", "--contains", revision, "--format=%(refname:short)"), repositoryRoot)
            .lines().map { it.trim() }.filterTo(mutableSetOf()) { it.isNotEmpty() }

    override fun createBatchReader(repositoryRoot: Path, revision: String, fileSystemProvider: EmbFileSystemProvider<Path>): EmbGitBatchReader =
        GitBatchCatFileReader(repositoryRoot, revision, this, fileSystemProvider)

    /**
     * %ct prints the committer time in Unix seconds, which is multiplied by 1000 for milliseconds,
     * so 1700000000 becomes 1700000000000. Output that does not parse as a number gives null.
     */
    override suspend fun committerTimestampMillis(repositoryRoot: Path, revision: String): Long? =
        git(arrayOf("show", "-s", "--format=%ct", revision), repositoryRoot).trim().toLongOrNull()?.times(1000)

    /**
     * A goes to added, D to removed, and M and T (type change) to modified. Any other status
     * letter, such as U, is dropped. Renames do not appear because both callers pass --no-renames.
     */
    private fun changeSet(nameStatus: String): EmbGitFilesChangeSet<Path> {
        val entries = parseNameStatusZ(nameStatus)
        fun paths(vararg statuses: Char) = entries.filter { it.status in statuses }.mapTo(mutableSetOf()) { normalized(it.path) }
        return createChangeSet(added = paths('A'), removed = paths('D'), modified = paths('M', 'T'))
    }

    /**
     * Every path this class reports goes through here, so all of them share the same
     * JVMGitRelativePath wrapping.
     */
    private fun normalized(path: String): EmbNormalizedRelativePath<Path> = EmbNormalizedRelativePathImpl(JVMGitRelativePath(path))

    /**
     * The commit's millisecond timestamp becomes an Instant, and the author's name and email fill
     * EmbGitUser.
     */
    private fun GitCommit.toEmb() = EmbGitCommit(
        hash,
        EmbGitCommitMeta(meta.subject, meta.body, EmbGitUser(meta.author.name, meta.author.email), Instant.fromEpochMilliseconds(meta.timestamp.millis)),
    )
}
