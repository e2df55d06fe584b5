/*
 * Builds, when invoked, the delete error text reporting a missing parent directory; the text
 * quotes args.path.
 */
package ai.grazie.code.files.tool.write

private class DeleteToolParentMissingMessage(private val args: DeleteTool.Args): () -> String {
    override fun invoke(): String {
        return "Parent directory does not exist: ${args.path}"
    }
}
