/*
 * Same fields as WriteRequestDto, with a Path in place of the URI string.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path

data class WriteRequest(
    val path: Path,
    val content: String
)
