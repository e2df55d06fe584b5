package ai.grazie.code.files.tool.write

import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileSystemProvider

@Suppress("unused")
object FileSystemWriteTools {
    /**
     * Registers the create-folder tool.
     *
     * See [CreateFolderTool]
     */
    fun <Path: Any> ToolStage.Builder.mkdirs(
        fs: FileSystemProvider.ReadWrite<Path>
    ) {
        // Constructs a new CreateFolderTool on every call, bound to the given provider.
        tool(
            CreateFolderTool(
                fs
            )
        )
    }

    /**
     * Registers the delete tool.
     *
     * See [DeleteTool]
     */
    fun <Path: Any> ToolStage.Builder.delete(
        write: FileSystemProvider.ReadWrite<Path>
    ) {
        // Delete is bound to the same read-write provider type as the other tools.
        tool(
            DeleteTool(
                write
            )
        )
    }

    /**
     * Registers the write tool.
     *
     * See [WriteFileTool]
     */
    fun <Path: Any> ToolStage.Builder.write(
        write: FileSystemProvider.ReadWrite<Path>
    ) {
        tool(
            WriteFileTool(
                write
            )
        )
    }

    /**
     * Registers the move tool.
     *
     * See [MoveTool]
     */
    fun <Path: Any> ToolStage.Builder.move(
        fs: FileSystemProvider.ReadWrite<Path>
    ) {
        tool(
            MoveTool(
                fs
            )
        )
    }

    /**
     * Register all write tool to the current stage.
     * @param fs - the file system to operate on
     *
     * See:
     *      - [mkdirs]
     *      - [delete]
     *      - [write]
     *      - [move]
     */
    fun <Path: Any> ToolStage.Builder.all(
        fs: FileSystemProvider.ReadWrite<Path>
    ) {
        // Each call registers one tool, so this adds four tools, in this order: mkdirs, delete,
        // write, move.
        mkdirs(fs)
        delete(fs)
        write(fs)
        move(fs)
    }

    @JvmName("allOn")
    fun <Path: Any> all(stage: ToolStage.Builder, fs: FileSystemProvider.ReadWrite<Path>) = stage.all(fs)
}
