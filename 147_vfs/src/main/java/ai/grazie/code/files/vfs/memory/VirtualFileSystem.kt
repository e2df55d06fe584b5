package ai.grazie.code.files.vfs.memory

import ai.grazie.code.files.vfs.VirtualPath

/** The in-memory file system under the name that the providers use. */
typealias VirtualFileSystem = ai.grazie.code.files.vfs.VirtualFileSystem

/** Sets the content of the file at [path], creating it (and its folders) when missing. */
fun VirtualFileSystem.writeFile(path: VirtualPath, data: ByteArray) {
    (getFile(path) ?: createFile(path)).bytes = data
}
