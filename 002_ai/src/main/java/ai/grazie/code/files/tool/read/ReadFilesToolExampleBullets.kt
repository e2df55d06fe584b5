/*
 * Three example uses of file reading, added as items when the lambda runs on a markdown list
 * context.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

internal val ReadFilesToolExampleBullets: MarkdownContentBuilder.ListContext.() -> Unit = {
    item("Reading source code to understand how a feature is implemented")
    item("Checking the settings in a configuration or build file")
    item("Reading a long file part by part with 'skip_lines' and 'limit_lines'")
}
