/*
 * Markdown description of the find tool: its purpose and required inputs, then bullets from
 * WhenToUseList and WhenNotToUseList, then what it returns.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object ToolDescriptionLambda : Function1<MarkdownContentBuilder, Unit> by (fun MarkdownContentBuilder.() {
    +"Finds specific code elements (like classes, functions, variables) or files within a specified directory path in the codebase."
    +"Use this tool when you need to locate a precise element based on its name, type, or content pattern."
    +"It requires a detailed query describing what to search for and an absolute path defining the search scope (e.g., project root or a specific module)."
    newline()

    +"When to use:"
    bulleted(WhenToUseList)

    +"When NOT to use:"
    bulleted(WhenNotToUseList)

    /**
     * This blank line separates the bullet lists from the closing sentence about what the tool
     * returns.
     */
    newline()
    +"The tool returns a list of findings, typically including the file path, line number, and a snippet of the relevant code."
})
