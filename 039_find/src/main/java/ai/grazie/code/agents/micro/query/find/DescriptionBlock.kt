/*
 * Writes the Markdown description of the find tool into a builder. It starts with three sentences
 * on purpose and inputs, then a break, then the when-to-use and when-not-to-use bullet lists
 * filled by their list objects, and ends with a sentence on what findings contain.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object DescriptionBlock : (MarkdownContentBuilder) -> Unit {
    override fun invoke(builder: MarkdownContentBuilder) {
        with(builder) {
            +"Finds specific code elements (like classes, functions, variables) or files within a specified directory path in the codebase."
            +"Use this tool when you need to locate a precise element based on its name, type, or content pattern."
            +"It requires a detailed query describing what to search for and an absolute path defining the search scope (e.g., project root or a specific module)."

            br()
            +"When to use:"
            bulleted {
                WhenToUseList(this)
            }

            +"When NOT to use:"
            bulleted {
                WhenNotToUseList(this)
            }

            // Separates the second bullet list from the closing sentence about returned findings.
            newline()
            +"The tool returns a list of findings, typically including the file path, line number, and a snippet of the relevant code."
        }
    }
}
