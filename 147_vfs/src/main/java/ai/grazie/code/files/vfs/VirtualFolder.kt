package ai.grazie.code.files.vfs

/**
 * Represents a folder in a virtual file system.
 */
public interface VirtualFolder : VirtualEntry {
    /** Children of this folder. */
    public val entries: List<VirtualEntry>

    /** Create a file in this folder. */
    public fun createFile(name: String, content: String = ""): VirtualFile

    /** Create a subfolder in this folder. */
    public fun createFolder(name: String): VirtualFolder

    /** Get a file by name, or null if not found. */
    public fun getFile(name: String): VirtualFile?

    /** Get a folder by name, or null if not found. */
    public fun getFolder(name: String): VirtualFolder?

    /** List all files in this folder (not recursive). */
    public fun listFiles(): List<VirtualFile>

    /** List all subfolders in this folder (not recursive). */
    public fun listFolders(): List<VirtualFolder>

    /** Delete a file or folder by name. */
    public fun delete(name: String): Boolean
}
