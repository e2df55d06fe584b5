/*
 * Same fields as CreateRequestDto, but the parent is a Path and the type is FileMetadata.FileType.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.files.model.FileMetadata
import java.nio.file.Path

data class CreateRequest(
    val parent: Path,
    val name: String,
    val type: FileMetadata.FileType
)
