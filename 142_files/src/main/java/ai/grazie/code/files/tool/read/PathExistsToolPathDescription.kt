package ai.grazie.code.files.tool.read

import ai.grazie.code.prompt.markdown.MarkdownContentBuilder

/**
 * Description of the path to check for existence
 */
private val PathExistsToolPathDescription: MarkdownContentBuilder.() -> Unit = {
    +"The absolute file system path to check for existence."
    +"Must be a complete path including filename if checking a file."
    +"Examples: '/home/user/document.txt', '/usr/local/bin'"
}
