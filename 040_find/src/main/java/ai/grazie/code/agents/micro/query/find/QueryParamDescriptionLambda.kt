/*
 * Markdown description of the query parameter, asking for precise queries that name code
 * structures.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object QueryParamDescriptionLambda : Function1<MarkdownContentBuilder, Unit> by (fun MarkdownContentBuilder.() {
    +"A detailed search query specifying the code element, pattern, or file to locate."
    +"Be precise for best results."
    +"Focus on identifiable code structures (class/function names, variable names, specific text snippets, file name patterns)."

    newline()
    +"Examples of effective queries:"
    /**
     * Example queries come from QueryExamplesList and sit between the intro line and the closing
     * warning about vague queries.
     */
    bulleted(QueryExamplesList)

    +"Avoid vague queries like 'search for payment logic'."
})
