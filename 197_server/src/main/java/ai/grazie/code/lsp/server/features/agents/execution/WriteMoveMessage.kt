/*
 * Supplies a message naming a move's source and target paths, built each time it is invoked.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path

private class WriteMoveMessage(
    private val source: Path,
    private val target: Path,
) : () -> String {
    override fun invoke(): String = "Executing move for $source to $target"
}
