package ai.grazie.code.files.tool.write

/**
 * Builds the error message used when the written file cannot be found afterwards.
 */
internal class MissingEntryMessage(
    private val args: WriteFileTool.Args,
) : () -> String {
    /**
     * Reports args.path as given, so the message names the requested path.
     */
    override fun invoke(): String = "File does not exist after write: ${args.path}"
}
