/*
 * Holds one tree entry as plain strings: mode, type, hash and path.
 */
package ai.grazie.code.indexing.ce.model

data class EmbGitTreeEntry(val mode: String, val type: String, val hash: String, val path: String)
