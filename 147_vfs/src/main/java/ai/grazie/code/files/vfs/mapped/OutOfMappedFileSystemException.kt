package ai.grazie.code.files.vfs.mapped

/** A path that lies outside the part of a file system that a mapping covers. */
class OutOfMappedFileSystemException(path: String) : IllegalArgumentException("Path is outside the mapped file system: $path")
