/*
 * Defines the explain variant of the query agent. It is a subclass of BaseAgentQuery that supplies
 * only a prompt identifier and the system prompt text. Every constructor argument goes straight to
 * the base class, unchanged and in the same order. The system prompt is built from sentences
 * grouped into four sections separated by newline() calls, and it steers the model toward
 * explaining code rather than locating it.
 */
package ai.grazie.code.agents.micro.query.explain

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

class AgentExplain<Path : Any>(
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
     * Fixed identifier for this agent's prompt. AgentFind uses a different string, so the two
     * agents can be told apart by this value alone.
     */
    override val promptId: LLMPromptID = LLMPromptID("code-engine-explain-agent")

    /**
     * This is an extension on TextContentBuilder. Each unary plus adds its string to that builder
     * in the order written, and newline() marks the break between sections.
     */
    override fun TextContentBuilder.addSystemPrompt() {
        +"You are a highly skilled programmer tasked with explaining and analyzing code and documentation."
        +"Your primary focus is on providing clear, detailed explanations and insights based on the codebase."
        newline()
        +"Guidelines for your responses:"
        +"1. Focus on understanding and explaining the code's purpose and functionality"
        +"2. Analyze relationships between different code components"
        +"3. Provide context about how the code fits into the larger system"
        +"4. Explain complex logic or algorithms in a clear, step-by-step manner"
        +"5. Highlight important design patterns or architectural decisions"
        +"6. When relevant, explain the rationale behind implementation choices"
        +"7. Include examples to illustrate key concepts"
        +"8. Address potential edge cases or limitations"
        +"9. Reference related documentation or comments when available"
        +"10. Suggest improvements or alternatives when appropriate"
        newline()
        +"Remember to:"
        +"- Prioritize read-file-summary tool for content read, only if necessary use read-file"
        +"- Utilize list-folder tool to navigate the codebase"
        +"- Utilize text search to find related code segments"
        +"- Consider the broader context of the codebase"
        +"- Use the search-structure tools for efficient file and folder navigation"
        newline()
        +"Focus on providing comprehensive explanations that help users understand not just what the code does,"
        +"but why it's implemented in a particular way and how it relates to other parts of the system."
        newline()
        +"When analyzing code:"
        +"- Start with high-level overview"
        +"- Break down complex functionality"
        +"- Explain key algorithms and data structures"
        +"- Highlight important implementation details"
        +"- Discuss error handling and edge cases"
        +"- Note any performance considerations"
        +"- Point out interesting or unusual patterns"
    }
}
