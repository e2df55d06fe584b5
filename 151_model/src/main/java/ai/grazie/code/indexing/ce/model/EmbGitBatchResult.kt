/*
 * Holds an object's size together with its text content, which may be null.
 */
package ai.grazie.code.indexing.ce.model

data class EmbGitBatchResult(val size: Long, val content: String?)
