/*
 * Wraps four file-system changes as agent tools that can be registered on a ToolStage builder:
 * create a folder, delete, write a file and move. Each tool class pairs a @Serializable Args type
 * with a descriptor kept in its companion object. Its execute turns the absolute path strings into
 * provider paths with fromAbsoluteString and then calls the provider. Any Exception thrown along
 * the way is caught and returned as a StringResult instead of being propagated. The builder
 * extensions only wrap each tool in a tool(...) call, and all registers the four tools in a fixed
 * order.
 */
package ai.grazie.code.files.tool

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.grazie.code.agents.core.tools.ToolStage
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

object FileSystemWriteTools {
    /**
     * Needs a ReadWrite provider because CreateFolderTool only accepts that capability.
     */
    fun <Path> ToolStage.Builder.mkdirs(fs: FileSystemProvider.ReadWrite<Path>) { tool(CreateFolderTool(fs)) }

    fun <Path> ToolStage.Builder.delete(write: FileSystemProvider.ReadWrite<Path>) { tool(DeleteTool(write)) }

    /**
     * Asks only for the Write capability, so a provider that cannot read can still register this
     * one tool.
     */
    fun <Path> ToolStage.Builder.write(write: FileSystemProvider.Write<Path>) { tool(WriteFileTool(write)) }

    fun <Path> ToolStage.Builder.move(fs: FileSystemProvider.ReadWrite<Path>) { tool(MoveTool(fs)) }

    /**
     * Takes ReadWrite because three of the four tools require it; passing the same fs to write
     * compiles only because ReadWrite is usable where Write is expected.
     */
    fun <Path> ToolStage.Builder.all(fs: FileSystemProvider.ReadWrite<Path>) {
        mkdirs(fs)
        delete(fs)
        write(fs)
        move(fs)
    }

    /**
     * Creates one directory by splitting the target path into its parent and final name and asking
     * the parent to create a child entry of type Directory.
     */
    class CreateFolderTool<Path>(private val fs: FileSystemProvider.ReadWrite<Path>) : Tool<CreateFolderTool.Args, Tool.StringResult>() {
        @Serializable
        data class Args(val path: String) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()
        override val descriptor: ToolDescriptor = Companion.descriptor

        /**
         * The try is the whole expression body, and each with(fs) block brings the provider's Path
         * extension functions into scope for that single step.
         */
        override suspend fun execute(args: Args): StringResult = try {
                val path = with(fs) { args.path.fromAbsoluteString() }
                // A path whose parent() is null ends the call early with a failure message; the
                // return inside the try exits execute itself, and no exception is raised.
                val parent = with(fs) { path.parent() } ?: return StringResult("Failed to create directory at ${args.path} due to non existing parent")
                val name = with(fs) { path.name() }

                // The new entry is named relative to its parent, so the full path string is not
                // passed to create.
                with(fs) { parent.create(name, FileMetadata.FileType.Directory) }
                StringResult("Successfully created directory at ${args.path}")
            } catch (e: Exception) { StringResult(e) }

        /**
         * A single descriptor is shared by every instance of this tool through the descriptor
         * override.
         */
        companion object {
            /**
             * The parameter name "path" matches the Args property, which is the key the generated
             * serializer reads.
             */
            val descriptor: ToolDescriptor = ToolDescriptor(
                "file_system_create_folder",
                text {
                    +"Creates a new folder at the specified path. "
                    +"If any intermediate directories are missing, they will be automatically created. "
                    +"This tool is ideal when setting up a directory structure for file storage and ensures all parent directories exist before writing files. "
                    +"It will not modify or remove any existing directories."
                },
                listOf(
                    ToolParameterDescriptor(
                        "path",
                        text {
                            +"Specifies the path where the folder should be created. "
                            +"Accepts absolute paths, e.g., '/data/new_folder'"
                        },
                        ToolParameterType.String
                    )
                )
            )
        }
    }

    /**
     * Removes a file or directory by resolving its parent and deleting the child with that name.
     */
    class DeleteTool<Path>(private val fs: FileSystemProvider.ReadWrite<Path>) : Tool<DeleteTool.Args, Tool.StringResult>() {
        @Serializable
        data class Args(val path: String) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()
        override val descriptor: ToolDescriptor = Companion.descriptor

        /**
         * The whole body runs inside with(fs), so the return inside the try returns from execute
         * with either the success text or the caught exception.
         */
        override suspend fun execute(args: Args): StringResult = with(fs) {
            return try {
                val path = args.path.fromAbsoluteString()
                // A path without a parent raises IllegalArgumentException here, and the catch
                // below turns it into a StringResult; CreateFolderTool reports the same case with
                // its own message instead.
                val parent = path.parent() ?: throw IllegalArgumentException("Path has no parent directory")
                val name = path.name()
                // Whether a directory's contents are removed is decided by the provider's delete,
                // since nothing in this method walks the tree.
                parent.delete(name)
                StringResult("Successfully deleted ${args.path}")
            } catch (e: Exception) { StringResult(e) }
        }

        companion object {
            val descriptor: ToolDescriptor = ToolDescriptor(
                "file_system_delete",
                text {
                    +"Deletes the file or directory located at the provided path. "
                    +"If the target is a directory, all its contents will be removed recursively. "
                    +"This tool permanently deletes the specified resource and does not prompt for confirmation. "
                    +"It should be used carefully to avoid unintentional data loss."
                },
                listOf(
                    ToolParameterDescriptor(
                        "path",
                        text {
                            +"The absolute path of the file or directory to be deleted. "
                            +"For example: '/tmp/old_file.txt'."
                        },
                        ToolParameterType.String
                    )
                )
            )
        }
    }

    /**
     * Moves an entry by calling move on the source path with the target path.
     */
    class MoveTool<Path>(private val fs: FileSystemProvider.ReadWrite<Path>) : Tool<MoveTool.Args, Tool.StringResult>() {
        /**
         * The snake_case property names are the same as the descriptor's parameter names, because
         * they are the argument keys.
         */
        @Serializable
        data class Args(
            val source_path: String,
            val target_path: String
        ) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()
        override val descriptor: ToolDescriptor = Companion.descriptor

        override suspend fun execute(args: Args): StringResult = with(fs) {
            return try {
                // Both strings are parsed before anything is moved, so if parsing either one
                // throws, the source is left alone.
                val sourcePath = args.source_path.fromAbsoluteString()
                val targetPath = args.target_path.fromAbsoluteString()

                // Unlike the create and delete tools, this step works on whole paths and does not
                // split them into parent and name.
                sourcePath.move(targetPath)
                StringResult("Successfully moved ${args.source_path} to ${args.target_path}")
            } catch (e: Exception) { StringResult(e) }
        }

        companion object {
            val descriptor: ToolDescriptor = ToolDescriptor(
                "file_system_move",
                text {
                    +"Moves a file or directory from the source path to the target path. "
                    +"Both the source and destination must be explicitly provided. "
                    +"This tool transfers the entire file or directory (including nested contents) to the new location. "
                    +"It does not create copies; the original item is removed once the move is complete."
                },
                listOf(
                    ToolParameterDescriptor(
                        "source_path",
                        text {
                            +"The current absolute path of the file or directory. "
                            +"Example: '/source/file.txt'"
                        },
                        ToolParameterType.String
                    ),
                    ToolParameterDescriptor(
                        "target_path",
                        text {
                            +"The destination absolute path where the resource should be moved. "
                            +"For example: '/destination/file.txt'."
                        },
                        ToolParameterType.String
                    )
                )
            )
        }
    }

    /**
     * Writes text content as bytes and needs only the Write capability.
     */
    class WriteFileTool<Path>(private val write: FileSystemProvider.Write<Path>) : Tool<WriteFileTool.Args, Tool.StringResult>() {
        @Serializable
        data class Args(
            val path: String,
            val content: String
        ) : Tool.Args

        override val argsSerializer: KSerializer<Args> = Args.serializer()
        override val resultSerializer: KSerializer<StringResult> = StringResult.serializer()
        override val descriptor: ToolDescriptor = Companion.descriptor

        /**
         * As in the other tools, with(write) scopes the provider's extensions and the return exits
         * execute.
         */
        override suspend fun execute(args: Args): StringResult = with(write) {
            return try {
                val path = args.path.fromAbsoluteString()
                // encodeToByteArray encodes the string as UTF-8; an empty content string gives a
                // zero-length array, which is still passed to write.
                val bytes = args.content.encodeToByteArray()

                // Whether the file is replaced and whether missing parent directories are made
                // depends on the provider's write.
                path.write(bytes)

                // The success message echoes the original path string and not the parsed Path.
                StringResult("File written to ${args.path}")
            } catch (e: Exception) { StringResult(e) }
        }

        companion object {
            /**
             * Two parameters are declared, path and content, in the same order as the Args
             * properties.
             */
            val descriptor: ToolDescriptor = ToolDescriptor(
                "file_system_write_file",
                text {
                    +"Writes the given text content to a file at the specified path. "
                    +"If the targeted file does not exist, it will be created along with any required parent directories. "
                    +"This function is intended for plain text and may not properly handle binary data formats. "
                    +"If a file already exists at the location, its content will be overwritten without warning."
                },
                listOf(
                    ToolParameterDescriptor(
                        "path",
                        text {
                            +"The absolute path where the file content should be written. "
                            +"Examples include '/logs/app.log'."
                        },
                        ToolParameterType.String
                    ),
                    ToolParameterDescriptor(
                        "content",
                        text {
                            +"The text content that will be written into the file. "
                            +"Ensure that the content is in plain text format to avoid data corruption."
                        },
                        ToolParameterType.String
                    )
                )
            )
        }
    }
}
