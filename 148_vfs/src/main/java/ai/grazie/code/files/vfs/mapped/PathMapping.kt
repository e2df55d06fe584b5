package ai.grazie.code.files.vfs.mapped

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.contains
import ai.grazie.code.files.vfs.VirtualPath

/**
 * Mapping that defines a set of handlers to transition from an original path to a mapped path and the other way around.
 */
interface PathMapping<InputPath, OutputPath> {
    /** Root path of the path mapping. */
    val originalRoot: InputPath

    /** Root path of the mapped path. */
    val mappedRoot: OutputPath

    /** Transform [path] of the mapped file system to the absolute path in the original file system. */
    suspend fun toOriginalPath(path: OutputPath): InputPath?

    /** Transform [path] of the mapped file system to the absolute path in the original file system. */
    suspend fun toOriginalPath(path: String): InputPath?

    /** Transform [path] of the original file system to its absolute path string. */
    suspend fun toAbsoluteOriginalPath(path: InputPath): String?

    /** Transform [path] of the original file system to the absolute path in the mapped file system. */
    suspend fun toMappedPath(path: InputPath): OutputPath?

    /** Transform [path] of the original file system to the absolute path in the mapped file system. */
    suspend fun toMappedPath(path: String): OutputPath?

    /** Transform [path] of the mapped file system to its absolute path string. */
    suspend fun toAbsoluteMappedPath(path: OutputPath): String?

    /** Base implementation for a virtual path mapping. */
    abstract class Virtual<Path>(
        protected val originalSelect: FileSystemProvider.Select<Path>,
    ) : PathMapping<Path, VirtualPath> {
        // Paths outside originalRoot, or ones that cannot be relativized, throw
        // OutOfMappedFileSystemException instead of returning null.
        override suspend fun toMappedPath(path: Path): VirtualPath? {
            if (!originalRoot.contains(path, originalSelect)) {
                throw OutOfMappedFileSystemException(path.toString())
            }

            val relString = originalSelect.relativize(originalRoot, path)
                ?: throw OutOfMappedFileSystemException(path.toString())

            // A blank relative string means path is originalRoot itself, so it resolves as
            // VirtualPath.ROOT rather than going through VirtualPath.of.
            val relVirtual = when {
                relString.isBlank() -> VirtualPath.ROOT
                else -> VirtualPath.of(relString)
            }
            return mappedRoot.resolve(relVirtual)
        }

        override suspend fun toMappedPath(path: String): VirtualPath? =
            toMappedPath(originalSelect.fromRelativeString(originalRoot, path))

        override suspend fun toAbsoluteMappedPath(path: VirtualPath): String? {
            return path.toString()
        }

        override suspend fun toOriginalPath(path: VirtualPath): Path? {
            // Only mappedRoot itself or paths beneath it are accepted.
            if (mappedRoot != path && !mappedRoot.isParentOf(path)) {
                throw OutOfMappedFileSystemException(path.toString())
            }

            // Strips mappedRoot's leading components, e.g. mappedRoot /a/b and path /a/b/c/d give
            // "c/d".
            val relComponents = when {
                mappedRoot.isRoot -> path.components
                else -> path.components.drop(mappedRoot.components.size)
            }
            val relString = relComponents.joinToString("/")
            val originalPath = originalSelect.fromRelativeString(originalRoot, relString)
            // The resolved path is checked again, since fromRelativeString may land outside
            // originalRoot.
            if (!originalRoot.contains(originalPath, originalSelect)) {
                throw OutOfMappedFileSystemException(path.toString())
            }

            return originalPath
        }

        override suspend fun toOriginalPath(path: String): Path? =
            toOriginalPath(VirtualPath.of(path))

        override suspend fun toAbsoluteOriginalPath(path: Path): String? =
            originalSelect.toAbsolutePathString(path)
    }
}
