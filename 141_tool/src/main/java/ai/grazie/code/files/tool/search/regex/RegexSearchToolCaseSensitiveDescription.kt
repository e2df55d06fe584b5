/*
 * Supplies the description of the case-sensitivity flag by appending three sentence fragments to a
 * TextContentBuilder, in order.
 */
package ai.grazie.code.files.tool.search.regex

import ai.jetbrains.code.prompt.text.TextContentBuilder

private object RegexSearchToolCaseSensitiveDescription : (TextContentBuilder) -> Unit by { text ->
    with(text) {
        +"A flag that determines if the search should be case sensitive. "
        +"Set to 'true' for case sensitive matching, or 'false' for case insensitive matching. "
        +"Example: 'false'"
    }
}
