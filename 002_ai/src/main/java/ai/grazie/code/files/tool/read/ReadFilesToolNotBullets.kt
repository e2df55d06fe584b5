/*
 * Lists, as bullet items in order, what the file-reading tool does not do.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

/**
 * Needs a ListContext receiver, such as the one bulleted supplies.
 */
internal val ReadFilesToolNotBullets: MarkdownContentBuilder.ListContext.() -> Unit = {
    item("Write or modify files")
    item("Execute code contained in files")
    item("Handle binary files effectively")
}
