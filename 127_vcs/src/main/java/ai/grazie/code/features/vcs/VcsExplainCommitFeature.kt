/*
 * Maps Git commit metadata to the exported VCS commit model, passing subject and body through
 * unchanged.
 */
package ai.grazie.code.features.vcs

import ai.grazie.code.vcs.model.GitCommitMeta
import ai.grazie.model.task.library.vcs.VcsCommitMeta
import ai.grazie.model.task.library.vcs.VcsUser

/**
 * Author is rewrapped as VcsUser; timestamp is exported as its toString() text.
 */
internal fun GitCommitMeta.toExport(): VcsCommitMeta = VcsCommitMeta(subject, body,
    author = VcsUser(author.name, author.email),
    timestamp = timestamp.toString(),
    )
