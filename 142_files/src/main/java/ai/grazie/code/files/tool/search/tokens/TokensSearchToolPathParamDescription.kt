/*
 * Writes the path parameter's description, the directory where the search starts, into a
 * TextContentBuilder when invoked.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object TokensSearchToolPathParamDescription : (TextContentBuilder) -> Unit {
    override fun invoke(body: TextContentBuilder) {
        with(body) {
            +"The starting directory path for the search (absolute path recommended)."
        }
    }
}
