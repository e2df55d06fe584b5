/*
 * Adds three items to a Markdown list of cases the find tool does not suit: vague searches,
 * explanation or refactoring, and searching outside the path. DescriptionBlock uses it under its
 * when-not-to-use heading.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object WhenNotToUseList : (MarkdownContentBuilder.ListContext) -> Unit {
    override fun invoke(list: MarkdownContentBuilder.ListContext) {
        with(list) {
            item("Broad, ambiguous, or conceptual searches (e.g., 'find code related to payments' without specific identifiers).")
            item("Code understanding, explanation, or refactoring suggestions.")
            item("Searching outside the provided `path` directory.")
        }
    }
}
