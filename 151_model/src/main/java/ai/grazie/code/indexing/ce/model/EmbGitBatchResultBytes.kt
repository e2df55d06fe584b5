/*
 * Pairs a size with raw byte content; it is not a data class, so equality is by reference.
 */
package ai.grazie.code.indexing.ce.model

class EmbGitBatchResultBytes(val size: Long, val content: ByteArray?)
