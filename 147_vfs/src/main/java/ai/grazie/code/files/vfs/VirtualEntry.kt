package ai.grazie.code.files.vfs

/**
 * Base interface for entries in a virtual file system.
 * An entry can be either a file or a folder.
 */
public sealed interface VirtualEntry {
    /** The path of this entry. */
    public val path: VirtualPath
}
