/*
 * Maps agent tool names to short readable descriptions of each call, so an interactive client can
 * show a label, a progress sentence and the call's key arguments. A caller looks up the running
 * tool in the companion's all map, passes its arguments to action and args, and may pass the
 * finished ToolResult through result to change what is shown. Path arguments are cut down to their
 * last segment, using the separator of the OS detected once when the companion loads. Most entries
 * keep the default result; only file writing and thinking replace it.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolResult
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.agents.micro.tool.ThinkTool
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
import ai.grazie.code.prompt.markdown.markdown

/**
 * Every member takes the call's Tool.Args, so one description serves all calls of a tool.
 */
public interface InteractiveToolDescription {
    /**
     * Display label, not a lookup key; two entries in all share the label "Run process".
     */
    public val name: String
    /**
     * Set to true here only for the codebase find and web deep-search tools.
     */
    public val isAgent: Boolean
    /**
     * In the entries from all this is a fixed template whose {0}, {1} placeholders index into the
     * list that args returns.
     */
    public val action: (Tool.Args) -> String
    /**
     * Values for the action placeholders, in placeholder order; Think returns an empty list
     * because its template has none.
     */
    public val args: (Tool.Args) -> List<String>
    /**
     * Gets the call's arguments as well as the raw output, so a mapper can show input, such as
     * written content, next to the result.
     */
    public val result: (Tool.Args, ToolResult) -> Result<ToolResult>

    /**
     * When no mapper is given, result falls back to Tool.Companion::defaultResult.
     */
    public data class Simple(
        override val name: String,
        override val isAgent: Boolean = false,
        override val action: (Tool.Args) -> String,
        override val args: (Tool.Args) -> List<String>,

        override val result: (Tool.Args, ToolResult) -> Result<ToolResult> = Tool.Companion::defaultResult,
    ) : InteractiveToolDescription

    public companion object {
        /**
         * Keyed by each tool's descriptor name; each args lambda casts to that one tool's Args
         * class, so arguments of another tool throw ClassCastException.
         */
        public val all: Map<String, InteractiveToolDescription> = mapOf(
            PathExistsTool.descriptor.name to desc(
                name = "Check if exists",
                action = "Checking if exists {0}",
                args = { it as PathExistsTool.Args; listOf(it.path.toPresentablePath()) }
            ),
            ReadFilesTool.descriptor.name to desc(
                name = "Read file",
                action = "Reading file {0}",
                args = { it as ReadFilesTool.Args; listOf(it.path.toPresentablePath()) }
            ),
            ListFolderTool.descriptor.name to desc(
                name = "List folder",
                action = "Listing folder {0}",
                args = { it as ListFolderTool.Args; listOf(it.path.toPresentablePath()) }
            ),
            WriteFileTool.descriptor.name to desc(
                name = "Write file",
                action = "Writing file {0}",
                args = { it as WriteFileTool.Args; listOf(it.path.toPresentablePath()) },
                result = { _args, _result ->
                    _args as WriteFileTool.Args; _result as WriteFileTool.Result
                    Result.success(ToolResult.Text(markdown {
                        +_result.toMarkdown()
                        // The content from the call's arguments is appended as a code block after
                        // the tool's own markdown summary, so the full written text is shown.
                        codeblock(_args.content)
                    }))
                }
            ),
            CreateFolderTool.descriptor.name to desc(
                name = "Create folder",
                action = "Creating folder {0}",
                args = { it as CreateFolderTool.Args; listOf(it.path.toPresentablePath()) }
            ),
            DeleteTool.descriptor.name to desc(
                name = "Delete from file system",
                action = "Deleting {0}",
                args = { it as DeleteTool.Args; listOf(it.path.toPresentablePath()) }
            ),
            MoveTool.descriptor.name to desc(
                name = "Move in file system",
                action = "Moving {0} to {1}",
                args = { it as MoveTool.Args; listOf(it.source_path.toPresentablePath(), it.target_path.toPresentablePath()) }
            ),
            EditFileTool.descriptor.name to desc(
                name = "Edit file",
                action = "Editing file {0}",
                args = { it as EditFileTool.Args; listOf(it.path.toPresentablePath()) }
            ),
            ExecuteInProcessTool.descriptor.name to desc(
                name = "Run process",
                action = "Running process {0} at {1}",
                args = { it as ExecuteInProcessTool.Args; listOf(it.command, it.working_dir.toPresentablePath()) }
            ),
            ExecuteInShellTool.descriptor.name to desc(
                name = "Run process",
                action = "Running process {0} at {1}",
                args = { it as ExecuteInShellTool.Args; listOf(it.command, it.working_dir.toPresentablePath()) }
            ),
            RegexSearchTool.descriptor.name to desc(
                name = "Content regex search",
                action = "Searching through content {0} in {1}",
                args = { it as RegexSearchTool.Args; listOf(it.regex, it.path.toPresentablePath()) }
            ),
            GlobSearchTool.descriptor.name to desc(
                name = "Filepath glob search",
                action = "Searching through structure {0}",
                args = { it as GlobSearchTool.Args; listOf(it.glob) }
            ),
            FindMicroAgentTool.descriptor.name to desc(
                name = "Find in codebase",
                action = "Searching through codebase {0}",
                isAgent = true,
                args = { it as FindMicroAgentTool.Args; listOf(it.query) }
            ),
            WebSearchTool.descriptor.name to desc(
                name = "Search in Web",
                action = "Searching through web {0}",
                args = { it as WebSearchTool.Args; listOf(it.query) }
            ),
            WebSearchMicroAgentTool.descriptor.name to desc(
                name = "DeepSearch in Web",
                action = "Deep-searching through web {0}",
                isAgent = true,
                args = { it as WebSearchMicroAgentTool.Args; listOf(it.query) }
            ),
            ThinkTool.descriptor.name to desc(
                name = "Think",
                action = "Thinking...",
                args = { listOf() },
                result = { _args, _ -> _args as ThinkTool.Args; Result.success(ToolResult.Text(_args.thought)) },
            )
        )

        /**
         * Wraps the fixed action string in a lambda that ignores its arguments, so an entry's
         * action is the same template for every call.
         */
        private fun desc(
            name: String,
            action: String,
            isAgent: Boolean = false,
            args: (Tool.Args) -> List<String>,
            result: (Tool.Args, ToolResult) -> Result<ToolResult> = Tool.Companion::defaultResult,
        ) = Simple(name, isAgent, { action }, args, result)

        /**
         * Read once when the companion is initialised and reused by every toPresentablePath call.
         */
        private val os: DeviceOS = JVMDeviceMetadataProvider.os()

        // Last non-empty path segment, or the delimiter itself for a root path
        private fun String.toPresentablePath(): String = this.let {
            // Only this one separator, chosen from the detected OS, is recognised.
            val delimiter = if (os == DeviceOS.WINDOWS) "\\" else "/"
            // substringAfterLast returns the whole string when the separator is absent, so
            // "Main.kt" stays "Main.kt" and "src/Main.kt" gives "Main.kt".
            val last = it.substringAfterLast(delimiter)
            if (last.isEmpty()) {
                // Reached for a trailing separator or an empty string: "/a/b/" splits to ["", "a",
                // "b", ""], filtering leaves ["a", "b"] and gives "b", while "/" leaves nothing
                // and falls back to "/".
                it.split(delimiter).filter { it.isNotEmpty() }.lastOrNull() ?: delimiter
            } else last
        }
    }
}
