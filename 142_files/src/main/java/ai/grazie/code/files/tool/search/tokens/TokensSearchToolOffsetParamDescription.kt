/*
 * Writes the offset parameter's description into a TextContentBuilder as three fragments: what
 * offset skips, its use for paging, and an example value.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object TokensSearchToolOffsetParamDescription : (TextContentBuilder) -> Unit {
    override fun invoke(body: TextContentBuilder) {
        with(body) {
            +"Number of matching results to skip before returning. "
            +"Use this parameter for pagination to get the next page of results. "
            +"Example: '25'"
        }
    }
}
