package ai.grazie.code.vcs.model

/**
 * Callers must handle a null result as well as an empty commit list.
 */
interface GitLogProvider<Path> {
    /**
     * Returns list of commits in the range [range.first] ... [range.second]
     *
     * @param range range of commit hashes (depends on git commit graph structure)
     * @param strict whether only the commits of the range are wanted, with no fallback when git fails on it
     * @return list of commits in the range [range.first] ... [range.second]
     */
    suspend fun log(range: Pair<String, String>, repositoryRoot: Path, strict: Boolean = false): List<GitCommit>?

    /**
     * Returns the commit at HEAD, or null when git prints none.
     */
    suspend fun headCommit(repositoryRoot: Path): GitCommit?
}
