package ai.grazie.code.files.vfs

/**
 * Represents a file in a virtual file system.
 */
public interface VirtualFile : VirtualEntry {
    /** The content of the file as a string. */
    public var content: String

    /** The content of the file as bytes. */
    public var bytes: ByteArray

    /** The content read as UTF-8 text. */
    public fun asText(): String = bytes.decodeToString()
}
