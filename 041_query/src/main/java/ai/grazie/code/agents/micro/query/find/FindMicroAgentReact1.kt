/*
 * Runs a fixed sequence of tool calls for a file-finding agent, starting from a free-text query.
 * The query is parsed into a request, and code entities are extracted from it through the LLM
 * executor. Each entity then drives glob, regex and file-read calls inside a prefill block against
 * the given environment and prompt.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.micro.prefill.model.prefill
import ai.grazie.code.agents.micro.profile.AgentLLMProfile
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.jetbrains.code.agents.micro.prefill.code.CodeQueryEntity
import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.koog.agents.ext.tool.file.ListDirectoryTool
import ai.koog.agents.ext.tool.file.ReadFileTool
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor as PromptExecutor
import ai.koog.rag.base.files.model.FileSystemEntry

/**
 * Holds the executor and profile used for entity extraction, plus the agent whose filesystem root
 * and list, glob, regex and read tools are called.
 */
internal class FindMicroAgentReact<Path>(
    private val executor: PromptExecutor,
    private val agentLLMProfile: AgentLLMProfile,
    private val agent: FindMicroAgent<Path>
) {
    suspend operator fun invoke(
        environment: AIAgentEnvironment,
        prompt: Prompt,
        query: String
    ): Any? {
        // The request supplies both the text searched for entities and the path that scopes every
        // glob and regex search.
        val request = FindMicroAgent.Request.fromText(query)
        val entities = CodeQueryEntity.find(
            request.query, executor, agentLLMProfile, 5)
        return prefill(environment, prompt) {
            // The listing of the agent's root runs once, before any entity search.
            execute(agent.list, ListDirectoryTool.Args(
                agent.fs.toAbsolutePathString(agent.root), 2))
            for (entity in entities) {
                // An entity named Foo becomes the glob pattern *Foo*, and a null result moves on
                // to the next entity.
                val (entries) = execute(agent.glob,
                    GlobSearchTool.Args("*${entity.name}*", request.path))
                    ?: continue
                // Only read the matched files when the result set is small
                if (entries.size < 5) {
                    // Directories among the glob matches are skipped, so only file entries are
                    // read.
                    for (file in entries.filterIsInstance<FileSystemEntry.File>()) {
                        execute(agent.read, ReadFileTool.Args(file.path))
                    }
                }
                // References without a matching file name fall back to a word-boundary regex search
                if (entity is CodeQueryEntity.Reference && entries.isEmpty()) {
                    // For a reference named Foo the pattern is \bFoo\b, so FooBar does not match;
                    // a null result skips the entity.
                    val regexResults = execute(agent.regex,
                        RegexSearchTool.Args(request.path, "\\b${entity.name}\\b"))
                        ?: continue
                    if (regexResults.entries.size < 5) {
                        for (file in regexResults.entries) {
                            execute(agent.read, ReadFileTool.Args((file as FileSystemEntry.File).path))
                        }
                    }
                }
            }
        }
    }
}
