/*
 * Groups one diff, log, metadata and relative-path provider that all share the same Path type, so
 * they can be passed around together as a single value.
 */
package ai.grazie.code.indexing.vcs.model

import ai.grazie.code.vcs.model.GitDiffProvider
import ai.grazie.code.vcs.model.GitLogProvider
import ai.grazie.code.vcs.model.GitMetaProvider

public open class GitProviders<Path>(
    public val gitDiffProvider: GitDiffProvider<Path, String>,
    public val gitLogProvider: GitLogProvider<Path>,
    public val gitMetaProvider: GitMetaProvider<Path>,
    public val gitRelativePathFactory: GitRelativePathFactory<Path>,
)
