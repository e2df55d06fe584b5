/*
 * Same fields as DeleteRequestDto, but the parent is held as a Path.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path

data class DeleteRequest(
    val parent: Path,
    val name: String
)
