/*
 * Adds the file-reading tools to a tool stage builder, both as extensions for builder blocks and
 * as plain functions that take the stage.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileSystemProvider

/**
 * Registers the read tools on a stage, either inside `with(FileSystemReadTools)` or as `FileSystemReadTools.all(stage, fs)`.
 */
public object FileSystemReadTools {
    /** See [ReadFilesTool]. */
    public fun <Path : Any> ToolStage.Builder.read(fs: FileSystemProvider.ReadOnly<Path>) {
        tool(ReadFilesTool(fs))
    }

    /** See [ListFolderTool]. */
    public fun <Path : Any> ToolStage.Builder.list(fs: FileSystemProvider.ReadOnly<Path>) {
        tool(ListFolderTool(fs))
    }

    /** See [PathExistsTool]. */
    public fun <Path : Any> ToolStage.Builder.exists(fs: FileSystemProvider.ReadOnly<Path>) {
        tool(PathExistsTool(fs))
    }

    /** Registers [read], [list] and [exists], in this order. */
    public fun <Path : Any> ToolStage.Builder.all(fs: FileSystemProvider.ReadOnly<Path>) {
        // Each call adds one tool built over the same fs.
        read(fs)
        list(fs)
        exists(fs)
    }

    /**
     * The plain forms compile to the same JVM signature as the extensions above, whose receiver
     * becomes the first parameter, so each one needs its own JVM name.
     */
    @JvmName("readOn")
    public fun <Path : Any> read(stage: ToolStage.Builder, fs: FileSystemProvider.ReadOnly<Path>): Unit = stage.read(fs)

    @JvmName("listOn")
    public fun <Path : Any> list(stage: ToolStage.Builder, fs: FileSystemProvider.ReadOnly<Path>): Unit = stage.list(fs)

    @JvmName("existsOn")
    public fun <Path : Any> exists(stage: ToolStage.Builder, fs: FileSystemProvider.ReadOnly<Path>): Unit = stage.exists(fs)

    @JvmName("allOn")
    public fun <Path : Any> all(stage: ToolStage.Builder, fs: FileSystemProvider.ReadOnly<Path>): Unit = stage.all(fs)
}
