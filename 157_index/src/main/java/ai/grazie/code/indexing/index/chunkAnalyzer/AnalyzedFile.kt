/*
 * Serializable record pairing a file's name, content and language with its analyzed chunks.
 */
package ai.grazie.code.indexing.index.chunkAnalyzer

import kotlinx.serialization.Serializable

@Serializable
public data class AnalyzedFile(
    val file: String,
    val content: String,
    val language: String,
    val chunks: List<AnalyzedChunk>
)
