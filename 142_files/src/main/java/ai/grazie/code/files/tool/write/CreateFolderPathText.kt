/*
 * Describes the folder path parameter by appending two text fragments to the given
 * TextContentBuilder, with an absolute path as the example.
 */
package ai.grazie.code.files.tool.write

import ai.jetbrains.code.prompt.text.TextContentBuilder

internal object CreateFolderPathText : TextContentBuilder.() -> Unit {
    override fun invoke(builder: TextContentBuilder) {
        with(builder) {
            +"Specifies the path where the folder should be created. "
            +"Accepts absolute paths, e.g., '/data/new_folder'"
        }
    }
}
