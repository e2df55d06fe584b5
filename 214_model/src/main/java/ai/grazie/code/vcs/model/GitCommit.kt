/*
 * Plain value types for git data: a commit is its hash plus metadata, which holds the subject,
 * body, author and time.
 */
package ai.grazie.code.vcs.model

import ai.grazie.utils.mpp.time.Timestamp

data class GitCommit(val hash: String, val meta: GitCommitMeta)

data class GitCommitMeta(val subject: String, val body: String, val author: GitUser, val timestamp: Timestamp)

data class GitUser(val name: String, val email: String)

/**
 * A commit of the repository at [repositoryRoot].
 */
data class GitRef<Path>(val repositoryRoot: Path, val commit: GitCommit)

data class GitBranch(val branchName: String)
