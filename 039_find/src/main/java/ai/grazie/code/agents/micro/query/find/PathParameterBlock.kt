/*
 * Writes the Markdown help text for the tool's path parameter: three sentences saying it is an
 * absolute directory that sets the search scope, then a break and one example path.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object PathParameterBlock : (MarkdownContentBuilder) -> Unit {
    override fun invoke(builder: MarkdownContentBuilder) {
        with(builder) {
            +"The absolute file system path to the directory where the search should begin (the search scope)."
            +"This is crucial for focusing the search on the relevant part of the codebase (e.g., the project root, a specific module, or source directory)."
            +"The path must be absolute and correctly formatted for the operating system."

            br()
            +"Example: `/my_app/src/main/kotlin`"
        }
    }
}
