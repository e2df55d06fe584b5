/*
 * Declares a suspending, path-type-generic contract for fetching a repository's current diff text,
 * which may be null.
 */
package ai.grazie.code.vcs.model

interface GitProvider<Path> {
    suspend fun getCurrentDiff(repositoryRoot: Path): String?
}
