package ai.grazie.code.files.vfs

/**
 * Represents a virtual file system - a tree of files and folders.
 */
public interface VirtualFileSystem {
    /** The root folder of this file system. */
    public val root: VirtualFolder

    /** Get a file by path, or null if not found. */
    public fun getFile(path: VirtualPath): VirtualFile?

    /** Get a folder by path, or null if not found. */
    public fun getFolder(path: VirtualPath): VirtualFolder?

    /** Create a folder at the given path, creating intermediate folders as needed. */
    public fun createFolders(path: VirtualPath): VirtualFolder

    /** Create a file at the given path with optional content. */
    public fun createFile(path: VirtualPath, content: String = ""): VirtualFile

    /** Delete a file or folder at the given path. */
    public fun delete(path: VirtualPath): Boolean

    /** Move a file or folder to [target], replacing what is there. */
    public fun move(source: VirtualPath, target: VirtualPath)

    /** Copy a file or folder to [target], replacing what is there. */
    public fun copy(source: VirtualPath, target: VirtualPath)

    /**
     * Each call returns a new, empty file system that shares no entries with any other instance.
     */
    public companion object {
        /** Create an empty in-memory virtual file system. */
        public fun inMemory(): VirtualFileSystem = InMemoryFileSystem()
    }
}
