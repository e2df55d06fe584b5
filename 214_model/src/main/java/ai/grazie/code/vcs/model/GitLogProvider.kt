package ai.grazie.code.vcs.model

/**
 * Callers must handle a null result as well as an empty commit list.
 */
interface GitLogProvider<Path> {
    /**
     * Returns list of commits in the range [range.first] ... [range.second]
     *
     * @param range range of commit hashes (depends on git commit graph structure)
     * @return list of commits in the range [range.first] ... [range.second]
     */
    suspend fun log(range: Pair<String, String>, repositoryRoot: Path): List<GitCommit>?
}
