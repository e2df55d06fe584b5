package ai.grazie.code.vcs.model

/**
 * Generic over path and patch types; both overloads may return null, so callers must handle a
 * missing patch.
 */
interface GitDiffProvider<Path, Diff> {
    /**
     * Returns the patch of changes introduced with the [ref]
     *
     * @param ref reference to a commit in the repository
     * @param paths list of paths to filter patchset by
     * @return patch of changes introduced with the [ref]
     */
    suspend fun diff(ref: GitRef<Path>, paths: List<String> = emptyList()): Diff?

    /**
     * Returns the patch of working tree changes
     *
     * @param paths list of paths to filter patchset by
     * @param ignoreWhitespace whether changes in whitespace alone are left out
     * @param onlyCached whether only the staged changes are taken, or the unstaged ones too
     * @return patch of working tree changes
     */
    suspend fun diff(
        repositoryRoot: Path,
        paths: List<String> = emptyList(),
        ignoreWhitespace: Boolean = false,
        onlyCached: Boolean = true,
    ): Diff?
}
