/*
 * Pairs a commit hash string with that commit's subject, body, author and timestamp.
 */
package ai.grazie.code.indexing.ce.model

data class EmbGitCommit(val hash: String, val meta: EmbGitCommitMeta)
