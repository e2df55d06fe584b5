/*
 * Builds, when invoked, the delete error text naming the path that does not exist.
 */
package ai.grazie.code.files.tool.write

private class DeleteToolMissingFileMessage(private val args: DeleteTool.Args): () -> String {
    override fun invoke(): String {
        return "File does not exist, so nothing to delete: ${args.path}"
    }
}
