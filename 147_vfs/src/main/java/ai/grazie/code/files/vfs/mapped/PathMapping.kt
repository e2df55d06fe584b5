package ai.grazie.code.files.vfs.mapped

import ai.grazie.code.files.model.contains
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.model.FileSystemProvider

/**
 * Bidirectional mapping between original and output path representations.
 *
 * Implementations can translate paths from an [InputPath] domain into an [OutputPath] domain
 * and vice versa. Contract:
 * - [toMappedPath] converts [InputPath] to [OutputPath];
 * - [toOriginalPath] converts [OutputPath] back to [InputPath];
 * - [originalRoot] is the original (input-space) base for paths;
 * - [mappedRoot] is the mapped (output-space) base for paths;
 * - both conversions must be inverse operations (round-trip consistent);
 * - implementations must reject (throw or fail fast) inputs outside the supported base directories.
 *
 * @param InputPath the source (original) path type
 * @param OutputPath the destination (mapped/virtual) path type
 */
public interface PathMapping<InputPath : Any, OutputPath : Any> {
    /**
     * The original root of paths which are processed.
     */
    public val originalRoot: InputPath

    /**
     * The mapped root of paths which are processed.
     */
    public val mappedRoot: OutputPath

    /**
     * Converts an [OutputPath] back to the original [InputPath] representation.
     *
     * The [path] is mapped according base directories from the concrete implementation.
     *
     * @throws OutOfMappedFileSystemException if path is not associated with any mapped file system.
     */
    public fun toOriginalPath(path: OutputPath): InputPath

    /**
     * Converts a string to the original [InputPath] representation.
     *
     * The [path] is mapped according base directories from the concrete implementation.
     *
     * @throws OutOfMappedFileSystemException if path is not associated with any mapped file system.
     */
    public fun toOriginalPath(path: String): InputPath

    /**
     * Renders an original-space path as a string; Virtual delegates this to originalFs.
     */
    public fun toAbsoluteOriginalPath(path: InputPath): String

    /**
     * Converts an [InputPath] to the mapped [OutputPath] representation.
     *
     * The [path] is mapped according base directories from the concrete implementation.
     *
     * @throws OutOfMappedFileSystemException if path is not associated with any mapped file system.
     */
    public fun toMappedPath(path: InputPath): OutputPath

    /**
     * Converts a string to the mapped [OutputPath] representation.
     *
     * The [path] is mapped according base directories from the concrete implementation.
     *
     * @throws OutOfMappedFileSystemException if path is not associated with any mapped file system.
     */
    public fun toMappedPath(path: String): OutputPath

    /**
     * Renders a mapped path as a string; Virtual returns VirtualPath.toString().
     */
    public fun toAbsoluteMappedPath(path: OutputPath): String

    /**
     * Base class for virtual path mapping implementations.
     *
     * Regular [VirtualPath]s treated as relative paths to the original file system's path.
     *
     * @param Path The type of the original file system's path.
     * @property originalFs base file system to be mapped.
     */
    public abstract class Virtual<Path : Any>(
        protected val originalFs: FileSystemProvider.ReadOnly<Path>,
    ) : PathMapping<Path, VirtualPath> {

        public override fun toMappedPath(path: Path): VirtualPath {
            // Checked before relativize, so relativize is never asked about a path outside
            // originalRoot.
            if (!originalRoot.contains(path, originalFs)) {
                throw OutOfMappedFileSystemException(path.toString())
            }

            // A null from relativize is treated as outside the mapping, not as the root.
            val relString = originalFs.relativize(originalRoot, path)
                ?: throw OutOfMappedFileSystemException(path.toString())

            // A blank relative string means path is originalRoot itself, so the result is
            // mappedRoot.
            val relVirtual = if (relString.isBlank()) VirtualPath.ROOT else VirtualPath.of(relString)
            return mappedRoot.resolve(relVirtual)
        }

        /**
         * The string is joined onto originalRoot, so it is read relative to the original root and
         * then goes through the containment check.
         */
        public override fun toMappedPath(path: String): VirtualPath
            = toMappedPath(originalFs.joinPath(originalRoot, path))

        public override fun toAbsoluteMappedPath(path: VirtualPath): String = path.toString()

        /**
         * Converts a [VirtualPath] back to a physical [Path] representation.
         *
         * @throws OutOfMappedFileSystemException if path is not associated with any mapped file system.
         */
        public override fun toOriginalPath(path: VirtualPath): Path {
            // Accepts mappedRoot itself or any path below it.
            if (mappedRoot != path && !(mappedRoot isParentOf path)) {
                throw OutOfMappedFileSystemException(path.toString())
            }
            // For mappedRoot /proj and path /proj/src/A.kt, the components [proj, src, A.kt] drop
            // 1 to give [src, A.kt]. A path equal to mappedRoot leaves an empty list.
            val relComponents = if (mappedRoot.isRoot) path.components else (path.components.drop(mappedRoot.components.size))
            val relString = relComponents.joinToString("/")
            val originalPath = originalFs.joinPath(originalRoot, relString)
            // The joined result is whatever originalFs.joinPath builds from the components, so
            // containment is checked again before it is returned.
            if (!originalRoot.contains(originalPath, originalFs)) {
                throw OutOfMappedFileSystemException(path.toString())
            }
            return originalPath
        }

        /**
         * The string is parsed as a VirtualPath, not resolved against mappedRoot, so it must pass
         * the same root check.
         */
        public override fun toOriginalPath(path: String): Path = toOriginalPath(VirtualPath.of(path))

        public override fun toAbsoluteOriginalPath(path: Path): String = originalFs.toAbsolutePathString(path)
    }
}
