/*
 * Writes the description of the parameter that caps a returned snippet's length in characters into
 * a TextContentBuilder.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object TokensSearchToolSnippetLengthParamDescription : (TextContentBuilder) -> Unit {
    override fun invoke(body: TextContentBuilder) {
        with(body) {
            +"Maximum number of characters in the snippet that will be returned."
        }
    }
}
