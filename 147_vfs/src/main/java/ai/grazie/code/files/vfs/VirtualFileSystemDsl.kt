package ai.grazie.code.files.vfs

/**
 * DSL marker for virtual file system builders.
 */
@DslMarker
public annotation class VirtualFileSystemDsl
