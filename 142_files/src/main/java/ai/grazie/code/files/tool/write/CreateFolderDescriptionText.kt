/*
 * Builds the folder-creation tool's description by appending four sentences, in order, to the
 * given TextContentBuilder through its unary plus operator.
 */
package ai.grazie.code.files.tool.write

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object CreateFolderDescriptionText : TextContentBuilder.() -> Unit {
    override fun invoke(builder: TextContentBuilder) {
        // All fragments but the last end in a space, so read in sequence they form one paragraph.
        with(builder) {
            +"Creates a new folder at the specified path. "
            +"If any intermediate directories are missing, they will be automatically created. "
            +"This tool is ideal when setting up a directory structure for file storage and ensures all parent directories exist before writing files. "
            +"It will not modify or remove any existing directories."
        }
    }
}
