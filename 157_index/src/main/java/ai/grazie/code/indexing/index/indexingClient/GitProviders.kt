/*
 * Bundles the git diff and git log providers for one path type.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.vcs.model.GitDiffProvider
import ai.grazie.code.vcs.model.GitLogProvider

public data class GitProviders<Path : Any>(
    val gitDiffProvider: GitDiffProvider<Path, String>,
    val gitLogProvider: GitLogProvider<Path>
)
