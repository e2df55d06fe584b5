/*
 * Builds a before-and-after record of the file and directory changes made through it on the JVM
 * file system, while still carrying out each change. Write is the recording side. Each create,
 * write, move, delete and file copy first updates the affectedFiles or affectedDirectories list of
 * its SessionDiffContext, then performs the real operation through Delegate. Delegate forwards
 * unchanged to JVMFileSystemProvider.ReadWrite. Recording must come before the real operation,
 * because it reads old content or metadata that the operation changes or removes. Later changes to
 * a file update the entry whose later path matches, rather than adding another entry.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import java.nio.file.Path
import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * Diff proxy implementation for JVM file system writing operations.
 * Keeps track of affected files and directories in [SessionDiffContext].
 */
object JVMFileSystemProviderDiffProxy {
    /**
     * Plain pass-through to JVMFileSystemProvider.ReadWrite that records nothing. Write calls it
     * for the real operations after recording, and reaches it through interface delegation for the
     * read-only members that Write does not override.
     */
    object Delegate : FileSystemProvider.ReadWrite<Path> {
        private val readWrite = JVMFileSystemProvider.ReadWrite

        override suspend fun create(path: Path, type: FileMetadata.FileType) {
            readWrite.create(path, type)
        }

        override suspend fun create(parent: Path, name: String, type: FileMetadata.FileType) {
            readWrite.create(parent, name, type)
        }

        override suspend fun copy(source: Path, target: Path) {
            readWrite.copy(source, target)
        }

        override suspend fun delete(path: Path) {
            readWrite.delete(path)
        }

        override suspend fun delete(parent: Path, name: String) {
            readWrite.delete(parent, name)
        }

        override suspend fun exists(path: Path): Boolean {
            return readWrite.exists(path)
        }

        override fun extension(path: Path): String {
            return readWrite.extension(path)
        }

        override fun fromAbsoluteString(path: String): Path {
            return readWrite.fromAbsoluteString(path)
        }

        override fun fromRelativeString(base: Path, path: String): Path {
            return readWrite.fromRelativeString(base, path)
        }

        override suspend fun list(path: Path): List<Path> {
            return readWrite.list(path)
        }

        override suspend fun metadata(path: Path): FileMetadata? {
            return readWrite.metadata(path)
        }

        override suspend fun move(source: Path, target: Path) {
            readWrite.move(source, target)
        }

        override fun name(path: Path): String {
            return readWrite.name(path)
        }

        override fun parent(path: Path): Path? {
            return readWrite.parent(path)
        }

        override suspend fun read(path: Path): ByteArray {
            return readWrite.read(path)
        }

        override fun relativize(root: Path, path: Path): String? {
            return readWrite.relativize(root, path)
        }

        override suspend fun sink(path: Path, append: Boolean): Sink {
            return readWrite.sink(path, append)
        }

        override suspend fun size(path: Path): Long {
            return readWrite.size(path)
        }

        override suspend fun source(path: Path): Source {
            return readWrite.source(path)
        }

        override fun toAbsolutePathString(path: Path): String {
            return readWrite.toAbsolutePathString(path)
        }

        @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
        override fun toPathString(path: Path): String {
            return readWrite.toPathString(path)
        }

        override suspend fun write(path: Path, content: ByteArray) {
            readWrite.write(path, content)
        }
    }

    /**
     * Records each create, write, copy, move and delete in context before doing it through Delegate,
     * which also serves the reads. Path conversion and naming go to JVMFileSystemProvider.Serialization
     * and are not recorded.
     */
    class Write(
        private val context: SessionDiffContext,
    ) : FileSystemProvider.ReadWrite<Path>, FileSystemProvider.ReadOnly<Path> by Delegate {

        /**
         * One logger is shared by every Write instance and named after the class's qualified name.
         * Each recording operation logs an info line before it looks anything up.
         */
        companion object {
            val logger: MPPLogger = LoggerFactory.create(Write::class.qualifiedName!!)
        }

        /**
         * The path conversion and naming overrides below replace the delegated versions and call
         * this instead, so they never touch context.
         */
        private val serialization = JVMFileSystemProvider.Serialization

        override fun extension(path: Path): String {
            return serialization.extension(path)
        }

        override fun fromAbsoluteString(path: String): Path {
            return serialization.fromAbsoluteString(path)
        }

        override fun fromRelativeString(base: Path, path: String): Path {
            return serialization.fromRelativeString(base, path)
        }

        override fun fromAbsolutePathString(path: String): Path {
            return serialization.fromAbsolutePathString(path)
        }

        override fun joinPath(base: Path, vararg parts: String): Path {
            return serialization.joinPath(base, *parts)
        }

        override fun name(path: Path): String {
            return serialization.name(path)
        }

        override fun toAbsolutePathString(path: Path): String {
            return serialization.toAbsolutePathString(path)
        }

        @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
        override fun toPathString(path: Path): String {
            return serialization.toPathString(path)
        }

        override suspend fun create(path: Path, type: FileMetadata.FileType) {
            logger.info { "Creating $type $path" }

            // A new file is recorded with a null earlier path, null earlier content and empty
            // later content. A directory gets a CREATE directory change. No existing entry or file
            // is looked up, so each call appends a new entry.
            when (type) {
                FileMetadata.FileType.File -> {
                    context.affectedFiles.add(
                        FileChange(
                            null,
                            path,
                            null,
                            ""
                        )
                    )
                }
                FileMetadata.FileType.Directory -> {
                    context.affectedDirectories.add(
                        DirectoryChange(
                            ChangeType.CREATE,
                            null,
                            path
                        )
                    )
                }
            }

            // Recording has already happened, so if this create throws, the entry stays in
            // context.
            Delegate.create(path, type)
        }

        override suspend fun write(path: Path, content: ByteArray) {
            logger.info { "Writing ${content.size} bytes to $path" }

            // Existence must be checked before Delegate.write, because that call would create the
            // file and hide that it was new.
            val exists = Delegate.exists(path)

            // For a new file the earlier side is null, and the bytes are decoded as UTF-8 by
            // decodeToString. Example: writing "x" to a missing /w/a.txt records (null, /w/a.txt,
            // null, "x"). A later write of "y" finds that entry and only changes its later content
            // to "y", so the entry still reads as a creation.
            if (!exists) {
                context.affectedFiles.add(
                    FileChange(
                        null,
                        path,
                        null,
                        content.decodeToString()
                    )
                )

            } else {
                var found = false

                // Every entry whose current path equals path gets the new content. It keeps the
                // earlier path and content from when it was first recorded.
                context.affectedFiles.replaceAll {
                    if (it.pathAfter == path) {
                        found = true
                        it.copy(contentAfter = content.decodeToString())
                    } else {
                        it
                    }
                }

                // On the first change to an existing file, its old bytes are read here, before
                // Delegate.write overwrites them, so this read must stay ahead of the write.
                if (!found) {
                    context.affectedFiles.add(
                        FileChange(
                            path,
                            path,
                            Delegate.read(path).decodeToString(),
                            content.decodeToString(),
                        )
                    )
                }
            }

            Delegate.write(path, content)
        }

        override suspend fun move(source: Path, target: Path) {
            logger.info { "Moving $source to $target" }

            // If the metadata is null because source is missing, !! throws NullPointerException
            // before anything is recorded or moved.
            val sourceEntity = Delegate.metadata(source)!!

            when (sourceEntity.type) {
                FileMetadata.FileType.File -> {
                    var found = false

                    // A file that is already recorded only has its current path changed to target.
                    // Otherwise a new entry with the same content on both sides marks a pure
                    // rename. That content is read here, while source still exists.
                    context.affectedFiles.replaceAll {
                        if (it.pathAfter == source) {
                            found = true
                            it.copy(pathAfter = target)
                        } else {
                            it
                        }
                    }

                    if (!found) {
                        val content = Delegate.read(source).decodeToString()

                        context.affectedFiles.add(
                            FileChange(
                                source,
                                target,
                                content,
                                content,
                            )
                        )
                    }
                }
                FileMetadata.FileType.Directory -> {
                    // Every recorded file under source is re-rooted under target. Path.startsWith
                    // compares whole name elements, so /p/d matches /p/d/f but not /p/dx. Example:
                    // source /p/d, target /q/e and entry /p/d/sub/f.txt give the relative path
                    // sub/f.txt and the new path /q/e/sub/f.txt. Files under source that have no
                    // entry yet get none and are covered only by the MOVE directory change.
                    context.affectedFiles.replaceAll {
                        if (it.pathAfter?.startsWith(source) == true) {
                            val relativePath = source.relativize(it.pathAfter)
                            val targetPath = target.resolve(relativePath)

                            it.copy(pathAfter = targetPath)
                        } else {
                            it
                        }
                    }

                    context.affectedDirectories.add(
                        DirectoryChange(
                            ChangeType.MOVE,
                            source,
                            target
                        )
                    )
                }
            }

            Delegate.move(source, target)
        }

        override suspend fun delete(path: Path) {
            logger.info { "Deleting $path" }

            // The same rule as in move applies: null metadata makes !! throw before anything is
            // recorded or deleted.
            val entity = Delegate.metadata(path)!!

            when (entity.type) {
                FileMetadata.FileType.File -> {
                    var found = false

                    // For a recorded file, only the later side is cleared. A file created and then
                    // deleted therefore ends with null on both sides, while an edited file keeps
                    // its original earlier path and content.
                    context.affectedFiles.replaceAll {
                        if (it.pathAfter == path) {
                            found = true
                            it.copy(
                                pathAfter = null,
                                contentAfter = null,
                            )
                        } else {
                            it
                        }
                    }

                    // For a file with no entry, its content is read here, before Delegate.delete
                    // removes it.
                    if (!found) {
                        val content = Delegate.read(path).decodeToString()

                        context.affectedFiles.add(
                            FileChange(
                                path,
                                null,
                                content,
                                null,
                            )
                        )
                    }
                }
                FileMetadata.FileType.Directory -> {
                    // Recorded files under path lose their later path and content. Files inside
                    // the directory that were never recorded are covered only by the DELETE
                    // directory change.
                    context.affectedFiles.replaceAll {
                        if (it.pathAfter?.startsWith(path) == true) {
                            it.copy(
                                pathAfter = null,
                                contentAfter = null,
                            )
                        } else {
                            it
                        }
                    }

                    context.affectedDirectories.add(
                        DirectoryChange(
                            ChangeType.DELETE,
                            path,
                            null
                        )
                    )
                }
            }

            Delegate.delete(path)
        }

        /**
         * A copied file is recorded as a file written at the target.
         */
        override suspend fun copy(source: Path, target: Path) {
            logger.info { "Copying $source to $target" }

            // A file copy goes through this class's write, not Delegate's, so the target is
            // recorded as a new file or as a change with its old content before it is written. The
            // source gets no entry. Directories, and sources whose metadata is null, go straight
            // to Delegate.copy with nothing recorded.
            if (Delegate.metadata(source)?.type == FileMetadata.FileType.File) {
                write(target, Delegate.read(source))
            } else {
                Delegate.copy(source, target)
            }
        }

        override suspend fun sink(path: Path, append: Boolean): Sink {
            logger.info { "Opening sink for $path (append = $append)" }

            // Bytes written through the returned sink bypass write, so they are not recorded in
            // context.
            return Delegate.sink(path, append)
        }
    }

}
