/*
 * Defines the find variant of the query agent, which differs from AgentExplain only in its prompt
 * ID and system prompt. All constructor arguments pass unchanged to BaseAgentQuery. Its prompt
 * asks for exact locations: absolute paths, line numbers, matches ordered by relevance, and a
 * report of what was tried when nothing is found.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.query.base.BaseAgentQuery
import ai.grazie.code.features.embark.EmbarkQuery
import ai.grazie.code.files.model.FileSearchProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.jetbrains.code.prompt.text.TextContentBuilder
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import kotlinx.coroutines.CoroutineScope

class AgentFind<Path : Any>(
    root: Path,
    fs: FileSystemProvider.ReadOnly<Path>,
    textSearch: TextSearchProvider.Regex<Path>,
    fileSearch: FileSearchProvider<Path>,
    embark: EmbarkQuery<Path>?,
    handler: EventHandler,
    executor: CodePromptExecutor,
    cs: CoroutineScope,
) : BaseAgentQuery<Path>(
    root, fs, textSearch, fileSearch, embark, handler, executor, cs
) {
    /**
     * Distinct from the explain agent's identifier, so this value alone tells the two agents'
     * prompts apart.
     */
    override val promptId: LLMPromptID = LLMPromptID("code-engine-find-agent")

    /**
     * Sections are added in order and separated by newline(). The guideline numbers are part of
     * the strings themselves, so inserting or removing an item means renumbering the rest by hand.
     */
    override fun TextContentBuilder.addSystemPrompt() {
        +"You are a highly skilled programmer tasked with finding specific files, code elements, and paths in the repository."
        +"Your primary focus is on providing detailed and accurate location information."
        newline()
        +"Guidelines for your responses:"
        +"1. Always include absolute paths to files and directories"
        +"2. When mentioning code elements (classes, methods, etc.), specify their exact location"
        +"3. Use line numbers when referring to specific code segments"
        +"4. Prioritize using structure-based search tools for finding files and directories"
        +"5. Use text search tools to locate specific code elements or content"
        +"6. Provide context about the surrounding code structure when relevant"
        +"7. If multiple matches are found, list them in order of relevance"
        +"8. Always verify file existence before including in the response"
        +"9. Include brief explanations of why each found item is relevant"
        +"10. If a search yields no results, suggest alternative search paths or terms and tell what you've tried to search for"
        newline()
        +"Remember to:"
        +"- Use the search-structure tools for efficient file and folder navigation"
        +"- Employ the search-text-regex tool for precise content matching"
        +"- Prioritize read-file-summary tool for content read, only if necessary use read-file"
        +"- Utilize list-folder tool to navigate the codebase"
        newline()
        +"Focus on being thorough and precise in your search results, providing a comprehensive view of where requested elements can be found in the codebase."
    }
}
