/*
 * Markdown description of the search path parameter, telling the model that the path must be
 * absolute and sets the search scope.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object PathParamDescriptionLambda : Function1<MarkdownContentBuilder, Unit> by (fun MarkdownContentBuilder.() {
    +"The absolute file system path to the directory where the search should begin (the search scope)."
    +"This is crucial for focusing the search on the relevant part of the codebase (e.g., the project root, a specific module, or source directory)."
    +"The path must be absolute and correctly formatted for the operating system."

    /**
     * Puts the example on a separate line after the explanatory sentences.
     */
    newline()
    +"Example: `/my_app/src/main/kotlin`"
})
