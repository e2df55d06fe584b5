/*
 * Supplies a message for a create operation, joining parent and name as "parent/name" and
 * appending the file type.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.files.model.FileMetadata

import java.nio.file.Path

private class WriteCreateMessage(
    private val parent: Path,
    private val name: String,
    private val type: FileMetadata.FileType,
) : () -> String {
    override fun invoke(): String = "Executing create for $parent/$name. Type: $type"
}
