/*
 * Supplies a message for a sink write that gives the path and whether content is appended.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path

private class WriteSinkMessage(
    private val path: Path,
    private val append: Boolean,
) : () -> String {
    override fun invoke(): String = "Executing sink for $path. Append: $append"
}
