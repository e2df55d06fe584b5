/*
 * Writes the tokens parameter's description, which requires every listed token in a matching file,
 * into a TextContentBuilder.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object TokensSearchToolTokensParamDescription : (TextContentBuilder) -> Unit {
    override fun invoke(body: TextContentBuilder) {
        with(body) {
            +"A list of tokens where ALL must be present in the file content for a match."
        }
    }
}
