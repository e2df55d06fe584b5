/*
 * Writes the delete tool's path-parameter description into a TextContentBuilder: an absolute path,
 * followed by an example.
 */
package ai.grazie.code.files.tool.write

import ai.jetbrains.code.prompt.text.TextContentBuilder

private object DeleteToolPathDescription: (TextContentBuilder) -> Unit {
    override fun invoke(builder: TextContentBuilder) {
        // The first fragment ends with a space so the two sentences stay apart when joined.
        with(builder) {
            +"The absolute path of the file or directory to be deleted. "
            +"For example: '/tmp/old_file.txt'."
        }
    }
}
