/*
 * Builds the read-write file system that agents work through, and turns agent execution records
 * into AgentStateUpdate objects for the client. The public getFileSystemProvider first picks a
 * base provider, which is either the plain JVM one or a proxy that records writes into a
 * SessionDiffContext. If the root holds a .gitignore, it wraps that provider in an ignore sandbox;
 * otherwise it only limits the provider to the root. toAgentStateUpdate walks an execution tree
 * recursively, building one update per node.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.sandbox.standard.FileSystemIgnoreSandbox
import ai.grazie.code.files.vfs.filtered.filterByRoot
import ai.grazie.code.lsp.server.features.AgentStateUpdate
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.JVMFileSystemProviderDiffProxy
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.features.agents.execution.ToolInteractiveExecutionData

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.runBlocking

internal object AgentUtil {
    fun getFileSystemProvider(root: Path, sessionDiffContext: SessionDiffContext? = null): FileSystemProvider.ReadWrite<Path> {
        val gitignore = resolveGitignore(root)

        // runBlocking blocks the calling thread until the suspending sandbox builder returns. Only
        // the root's own .gitignore is passed in, so ignore files in subfolders are not looked up
        // here.
        return gitignore?.let { runBlocking { FileSystemIgnoreSandbox.sandbox(root, listOf(it), getFileSystemProvider(sessionDiffContext)) } }
            ?: getFileSystemProvider(sessionDiffContext).filterByRoot(root)
    }

    /**
     * Null when the root has no .gitignore, which sends getFileSystemProvider down the
     * filterByRoot branch instead.
     */
    private fun resolveGitignore(root: Path): Path? = root.resolve(".gitignore").takeIf(Files::exists)

    private fun getFileSystemProvider(sessionDiffContext: SessionDiffContext?): FileSystemProvider.ReadWrite<Path> {
        // Without a diff context, writes go straight to disk through the JVM provider.
        if (sessionDiffContext == null) {
            return JVMFileSystemProvider.ReadWrite
        }

        // Reads go to the real file system, writes are recorded in the session diff
        return JVMFileSystemProviderDiffProxy.Write(sessionDiffContext)
    }

    /**
     * isReadonly applies only to this node; every child is converted with true, so nested
     * executions are always reported as read-only.
     */
    fun InteractiveExecutionData.toAgentStateUpdate(isReadonly: Boolean): AgentStateUpdate {
        val result = run {
            // A null result gives a null update result, while a failed Result becomes a fixed
            // message rather than the exception text.
            val executionResult = this.result ?: return@run null
            val toolResult = executionResult.getOrNull() ?: return@run "Execution failed."
            when (toolResult) {
                is ToolResult.ToMarkdown -> toolResult.toMarkdown()
                else -> toolResult.toStringDefault()
            }
        }

        val children = when (this) {
            is AgentInteractiveExecutionData -> children.map { it.toAgentStateUpdate(true) }
            is ToolInteractiveExecutionData -> emptyList()
        }

        return AgentStateUpdate(uuid.toString(), name, description, args, isFinished(), isReadonly, result, children)
    }
}
