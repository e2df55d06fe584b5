package ai.grazie.code.files.model

/**
 * A catalog of some essential filters and operations to use or combine them.
 */
interface FileFilter<in Path> {

    /** Should this [path] be visible? */
    suspend fun show(path: Path): Boolean

    /** Should this [path] be hidden? */
    suspend fun hide(path: Path) = !show(path)

    companion object {
        /** The default one, which displays everything. */
        fun <T> Any() = FileFilter<T> { true }

        /** A convenience wrapper to turn a predicate into a filter. */
        operator fun <T> invoke(predicate: suspend (T) -> Boolean) = object : FileFilter<T> {
            // The predicate runs on every call; hide reuses it negated.
            override suspend fun show(path: T) = predicate(path)
        }
    }

    object Agent {

        fun <Path> folder(select: FileSystemProvider.Select<Path>): FileFilter<Path> =
            select.isHidden().not() and select.isFolder()

        /**
         * Only files that are both text and not hidden pass.
         */
        fun <Path> file(select: FileSystemProvider.Select<Path>): FileFilter<Path> =
            (select.isText() and select.isHidden().not()) and select.isFile()

        /**
         * Accepts what folder or file accepts, so hidden entries and non-text files stay excluded.
         */
        fun <Path> folderOrFile(select: FileSystemProvider.Select<Path>): FileFilter<Path> =
            folder(select) or file(select)
    }
}
