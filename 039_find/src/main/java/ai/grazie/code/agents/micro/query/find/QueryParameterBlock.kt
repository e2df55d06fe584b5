/*
 * Writes the Markdown help text for the tool's query parameter: guidance to be precise and name
 * concrete code structures, a break, a bulleted list of examples from QueryExamplesList, and a
 * closing warning against vague queries.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object QueryParameterBlock : (MarkdownContentBuilder) -> Unit {
    override fun invoke(builder: MarkdownContentBuilder) {
        with(builder) {
            +"A detailed search query specifying the code element, pattern, or file to locate."
            +"Be precise for best results."
            +"Focus on identifiable code structures (class/function names, variable names, specific text snippets, file name patterns)."

            br()
            +"Examples of effective queries:"
            bulleted {
                QueryExamplesList(this)
            }

            +"Avoid vague queries like 'search for payment logic'."
        }
    }
}
