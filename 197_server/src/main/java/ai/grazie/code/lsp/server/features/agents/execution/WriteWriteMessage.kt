/*
 * Supplies a message for a write operation that reports only the content's byte count, never the
 * bytes themselves.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path

private class WriteWriteMessage(
    private val path: Path,
    private val content: ByteArray,
) : () -> String {
    override fun invoke(): String = "Executing write for $path. Content length: ${content.size}"
}
