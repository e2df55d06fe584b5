/*
 * Turns agent tool calls into short human-readable labels and progress messages. Each entry in the
 * companion map is keyed by a tool descriptor's name and holds a Simple whose action lambda casts
 * the generic args to that tool's own Args type and builds a message. Path arguments are shortened
 * by toPresentablePath. The optional result hook can replace what the tool returned; by default
 * the result passes through unchanged. Callers must pass args that belong to the tool named by the
 * key, or the cast fails.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.micro.base.ThinkTool
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.exec.jvm.JVMDeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.code.exec.tools.ExecuteInProcessTool
import ai.grazie.code.exec.tools.ExecuteInShellTool
import ai.grazie.code.features.rewrite.EditFileTool
import ai.grazie.code.features.websearch.WebSearchTool
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.PathExistsTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.write.CreateFolderTool
import ai.grazie.code.files.tool.write.DeleteTool
import ai.grazie.code.files.tool.write.MoveTool
import ai.grazie.code.files.tool.write.WriteFileTool

interface InteractiveToolDescription {
    /**
     * A display label, not the tool's descriptor name; both process tools share "Run process".
     */
    val name: String
    /**
     * In the shown map this is true only for the codebase-find and web deep-search entries.
     */
    val isAgent: Boolean
    /**
     * Builds the progress text from the call's args; throws ClassCastException if the args come
     * from a different tool.
     */
    val action: (Tool.Args) -> String
    /**
     * Receives the call's args and the raw tool output and returns the output to present, wrapped
     * in a Result.
     */
    val result: (Tool.Args, ToolResult) -> Result<ToolResult>

    /**
     * Only name and action are required; isAgent defaults to false and result to an identity
     * success.
     */
    data class Simple(
        override val name: String,
        override val isAgent: Boolean = false,
        override val action: (Tool.Args) -> String,
        override val result: (Tool.Args, ToolResult) -> Result<ToolResult> = { _, result -> Result.success(result) },
    ) : InteractiveToolDescription

    companion object {
        /**
         * Read once when the companion is initialised; it fixes the delimiter used for every path.
         */
        private val os = JVMDeviceMetadataProvider.os()

        // Shows only the last path segment, or the delimiter itself when nothing follows it
        private fun String.toPresentablePath(): String {
            // Only the platform separator splits the path, so on Windows a path written with
            // forward slashes is not shortened.
            val delimiter = if (os == DeviceOS.WINDOWS) "\\"
                                                        else "/"
            // Returns the whole string when no delimiter is present; for example "C:\src\Main.kt"
            // on Windows gives "Main.kt".
            val path = this.substringAfterLast(delimiter)

            // A trailing separator, as in "/home/u/", leaves an empty tail, so "/" is shown
            // instead.
            if (path.isEmpty()) return delimiter
            return path
        }

        /**
         * The ThinkTool entry ignores the tool's output and returns the thought from its args as a
         * text result.
         */
        val all: Map<String, InteractiveToolDescription> = mapOf(
            PathExistsTool.descriptor.name to Simple("Check if exists", action =
                { args -> "Checking if exists ${(args as PathExistsTool.Args).path.toPresentablePath()}" }),
            ReadFilesTool.descriptor.name to Simple("Read file", action =
                { args -> "Reading file ${(args as ReadFilesTool.Args).path.toPresentablePath()}" }),
            ListFolderTool.descriptor.name to Simple("List folder", action =
                { args -> "Listing folder ${(args as ListFolderTool.Args).path.toPresentablePath()}" }),
            WriteFileTool.descriptor.name to Simple("Write file", action =
                { args -> "Writing file ${(args as WriteFileTool.Args).path.toPresentablePath()}" }),
            CreateFolderTool.descriptor.name to Simple("Create folder", action =
                { args -> "Creating folder ${(args as CreateFolderTool.Args).path.toPresentablePath()}" }),
            DeleteTool.descriptor.name to Simple("Delete from file system", action =
                { args -> "Deleting ${(args as DeleteTool.Args).path.toPresentablePath()}" }),
            MoveTool.descriptor.name to Simple("Move in file system", action =
                { args -> "Moving ${(args as MoveTool.Args).path.toPresentablePath()}" }),
            EditFileTool.descriptor.name to Simple("Edit file", action =
                { args -> "Editing file ${(args as EditFileTool.Args).path.toPresentablePath()}" }),
            ExecuteInProcessTool.descriptor.name to Simple("Run process", action =
                { args -> "Running process ${(args as ExecuteInProcessTool.Args).command}" }),
            ExecuteInShellTool.descriptor.name to Simple("Run process", action =
                { args -> "Running process ${(args as ExecuteInShellTool.Args).command} at ${(args as ExecuteInShellTool.Args).working_dir}" }),
            RegexSearchTool.descriptor.name to Simple("Content regex search", action =
                { args -> "Searching through content ${(args as RegexSearchTool.Args).regex} in ${(args as RegexSearchTool.Args).path.toPresentablePath()}" }),
            GlobSearchTool.descriptor.name to Simple("Filepath glob search", action =
                { args -> "Searching through structure ${(args as GlobSearchTool.Args).glob}" }),
            FindMicroAgentTool.descriptor.name to Simple("Find in codebase", true, action =
                { args -> "Searching through codebase ${(args as FindMicroAgentTool.Args).query}" }),
            WebSearchTool.descriptor.name to Simple("Search in Web", action =
                { args -> "Searching through web ${(args as WebSearchTool.Args).query}" }),
            WebSearchMicroAgentTool.descriptor.name to Simple("DeepSearch in Web", true, action =
                { args -> "Deep-searching through web ${(args as WebSearchMicroAgentTool.Args).query}" }),
            ThinkTool.descriptor.name to Simple("Think", action = { "Thinking..."
            }, result = { args, _ -> Result.success(ToolResult.Text((args as ThinkTool.Args).thought)) })
        )
    }
}
