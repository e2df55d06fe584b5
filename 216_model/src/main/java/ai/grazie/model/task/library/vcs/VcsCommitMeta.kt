package ai.grazie.model.task.library.vcs

import kotlinx.serialization.Serializable

@Serializable
public data class VcsUser(val name: String, val email: String)

/** A commit as tasks are told it: its [subject], [body], [author] and [timestamp]. */
@Serializable
public data class VcsCommitMeta(val subject: String, val body: String, val author: VcsUser, val timestamp: String)
