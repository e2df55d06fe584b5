/*
 * Builds, when invoked, the delete error text for a path that has no parent directory.
 */
package ai.grazie.code.files.tool.write

private class DeleteToolNoParentMessage(private val args: DeleteTool.Args): () -> String {
    override fun invoke(): String {
        return "Path ${args.path} has no parent directory"
    }
}
