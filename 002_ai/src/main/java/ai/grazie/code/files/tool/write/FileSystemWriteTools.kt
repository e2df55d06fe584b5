package ai.grazie.code.files.tool.write

import ai.grazie.code.agents.core.tools.ToolRegistry
import ai.koog.agents.ext.tool.file.WriteFileTool
import ai.koog.rag.base.files.FileSystemProvider

/**
 * Object containing tool factories for file system write operations.
 *
 * Provides extension functions to add file system write-related tools to a [ToolRegistry].
 */
public object FileSystemWriteTools {

    /**
     * Adds a CreateFolderTool to the [ToolRegistry] builder.
     *
     * @param fs The underlying [FileSystemProvider.ReadWrite] implementation.
     * @see CreateFolderTool
     */
    public fun <Path> ToolRegistry.Builder.mkdirs(fs: FileSystemProvider.ReadWrite<Path>): Unit =
        tool(CreateFolderTool(fs))

    /**
     * Adds a DeleteTool to the [ToolRegistry] builder.
     *
     * @param write The underlying [FileSystemProvider.ReadWrite] implementation.
     * @see DeleteTool
     */
    public fun <Path> ToolRegistry.Builder.delete(write: FileSystemProvider.ReadWrite<Path>): Unit =
        tool(DeleteTool(write))

    /**
     * Adds a WriteFileTool to the [ToolRegistry] builder.
     *
     * @param write The underlying [FileSystemProvider.ReadWrite] implementation.
     * @see WriteFileTool
     */
    public fun <Path> ToolRegistry.Builder.write(write: FileSystemProvider.ReadWrite<Path>): Unit =
        tool(WriteFileTool(write))

    /**
     * Adds a MoveTool to the [ToolRegistry] builder.
     *
     * @param fs The underlying [FileSystemProvider.ReadWrite] implementation.
     * @see MoveTool
     */
    public fun <Path> ToolRegistry.Builder.move(fs: FileSystemProvider.ReadWrite<Path>): Unit =
        tool(MoveTool(fs))

    /**
     * Adds all available file system write tools to the [ToolRegistry]
     * This is a convenience method that adds the following tools in order:
     * - [CreateFolderTool] for creating directories (mkdirs).
     * - [DeleteTool] for deleting files and directories.
     * - [WriteFileTool] for writing content to files.
     * - [MoveTool] for moving files and directories.
     *
     * @param fs The underlying [FileSystemProvider.ReadWrite] implementation.
     * @see mkdirs
     * @see delete
     * @see write
     * @see move
     */
    public fun <Path> ToolRegistry.Builder.all(fs: FileSystemProvider.ReadWrite<Path>) {
        // All four tools get the same provider, so folders created, files written, moved or
        // deleted all go through one file system view. The calls register the tools in the order
        // the doc comment lists.
        mkdirs(fs)
        delete(fs)
        // WriteFileTool is imported from the agents extension package rather than defined here,
        // but it gets the same provider as the tools around it.
        write(fs)
        move(fs)
    }
}
