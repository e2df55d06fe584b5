package ai.grazie.code.research.agents.server.lsp

import ai.grazie.code.files.model.DocumentProvider.DocumentRange
import kotlinx.serialization.Serializable

/**
 * A range inside the file at [filePath].
 */
@Serializable
data class Location(
    val filePath: String,
    val range: DocumentRange,
)
