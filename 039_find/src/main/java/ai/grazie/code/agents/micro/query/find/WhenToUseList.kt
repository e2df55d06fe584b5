/*
 * Adds four items to a Markdown list of cases the find tool suits, each built around a known name
 * or pattern: declarations, usages, keyword file search and exact locations. DescriptionBlock uses
 * it under its when-to-use heading.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal object WhenToUseList : (MarkdownContentBuilder.ListContext) -> Unit {
    override fun invoke(list: MarkdownContentBuilder.ListContext) {
        with(list) {
            item("Locating specific declarations (classes, functions, interfaces, variables).")
            item("Finding usages of a particular code element.")
            item("Searching for files containing specific keywords or code patterns.")
            item("Pinpointing exact locations when the user provides a specific name or pattern.")
        }
    }
}
