/*
 * Supplies a message for a delete operation, joining parent and name with a slash.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path

private class WriteDeleteMessage(
    private val parent: Path,
    private val name: String
) : () -> String {
    override fun invoke(): String = "Executing delete for $parent/$name"
}
