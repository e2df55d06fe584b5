/*
 * Returns one fixed message saying that a path has no parent directory.
 */
package ai.grazie.code.files.tool.write

private object CreateFolderParentMissingMessage : () -> String {
    override fun invoke(): String = "Path has no parent directory"
}
