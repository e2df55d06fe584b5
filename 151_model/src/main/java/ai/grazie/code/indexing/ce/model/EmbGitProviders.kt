/*
 * Declares the repository queries the indexing model relies on, generic over the host's path type
 * so each environment can plug in its own file handle. getRepositoryRoot turns any path into a
 * root, and that root is the value every other query takes as repositoryRoot. Nearly all members
 * suspend, and most return nullable results, so callers must handle an absent root, remote,
 * commit, change set or file content. The exceptions are createChangeSet and createBatchReader,
 * which do not suspend. lsTree and lsTreeEntry also differ: they take a java.nio.file.Path root
 * instead of the type parameter.
 */
package ai.grazie.code.indexing.ce.model

interface EmbGitProviders<Path : Any> {
    suspend fun getRepositoryRoot(path: Path): Path?
    suspend fun getRemoteUrl(repositoryRoot: Path, remoteName: String): String?
    suspend fun getRemotes(repositoryRoot: Path): List<String>
    suspend fun getCurrentBranchRemote(repositoryRoot: Path): String?

    suspend fun log(
        range: Pair<String, String>,
        repositoryRoot: Path,
        strict: Boolean = false,
    ): List<EmbGitCommit>

    suspend fun headCommit(repositoryRoot: Path): EmbGitCommit?

    suspend fun localChanges(repositoryRoot: Path): EmbGitFilesChangeSet<Path>?
    suspend fun getUntracked(repositoryRoot: Path): Set<EmbNormalizedRelativePath<Path>>?
    suspend fun getContentsAtRevision(
        repositoryRoot: Path,
        revision: String,
        relativePath: EmbNormalizedRelativePath<Path>,
        ignoreWhitespace: Boolean = true,
    ): String?

    suspend fun cachedChanges(
        repositoryRoot: Path,
        paths: List<String>,
        ignoreWhitespace: Boolean,
    ): EmbGitFilesChangeSet<Path>?

    suspend fun diff(
        repositoryRoot: Path,
        range: Pair<String, String>,
        paths: List<String> = listOf(),
        ignoreWhitespace: Boolean = true,
    ): String?

    fun createChangeSet(
        added: Set<EmbNormalizedRelativePath<Path>>,
        removed: Set<EmbNormalizedRelativePath<Path>>,
        modified: Set<EmbNormalizedRelativePath<Path>>,
    ): EmbGitFilesChangeSet<Path>

    /**
     * The result is a set, so each branch name appears at most once, and a null result stays
     * distinct from an empty set.
     */
    suspend fun getBranches(repositoryRoot: Path, revision: String): Set<String>?
    suspend fun mergeBase(repositoryRoot: Path, revision1: String, revision2: String): String?
    suspend fun revParse(repositoryRoot: Path, ref: String): String?
    suspend fun symbolicRef(repositoryRoot: Path, ref: String): String?
    suspend fun lsRemoteDefaultBranch(repositoryRoot: Path, remote: String): String?
    suspend fun hasRemoteTrackingRefs(repositoryRoot: Path, remote: String): Boolean

    // Repository content access
    suspend fun lsTree(repositoryRoot: java.nio.file.Path, revision: String, relativePath: String, depth: Int = 1): List<EmbGitTreeEntry>?
    suspend fun lsTreeEntry(repositoryRoot: java.nio.file.Path, revision: String, relativePath: String): EmbGitTreeEntry?
    suspend fun lsTreeRecursive(repositoryRoot: Path, revision: String): Map<String, List<EmbGitTreeEntry>>?
    suspend fun fileSize(repositoryRoot: Path, revision: String, relativePath: String): Long?
    fun createBatchReader(repositoryRoot: Path, revision: String, fileSystemProvider: EmbFileSystemProvider<Path>): EmbGitBatchReader

    /**
     * The timestamp is a nullable Long, so callers cannot assume every revision yields one.
     */
    suspend fun committerTimestampMillis(repositoryRoot: Path, revision: String): Long?
}
