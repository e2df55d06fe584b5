@file:JvmName("VirtualFileSystemDslKt")

package ai.grazie.code.files.vfs

/**
 * Populate an existing virtual file system, starting at its root folder, using the DSL.
 */
public fun vfs(fs: VirtualFileSystem, init: FolderContext.() -> Unit): VirtualFileSystem {
    // Existing entries are kept, and duplicate names add siblings instead of replacing them. The
    // !! throws if getFolder returns null for the root.
    FolderContext(fs.getFolder(VirtualPath.ROOT)!!).apply(init)
    return fs
}

/**
 * Build a virtual file system using a DSL.
 *
 * Example:
 * ```kotlin
 * val fs = vfs {
 *     folder("src") {
 *         file("main.kt", """fun main() = println("Hello")""")
 *         folder("utils") {
 *             file("Helpers.kt", "object Helpers {}")
 *         }
 *     }
 *     file("README.md", "# Project")
 * }
 * ```
 */
public fun vfs(init: FolderContext.() -> Unit): VirtualFileSystem {
    return vfs(VirtualFileSystem.inMemory(), init)
}

/**
 * Configure a virtual folder with DSL.
 */
public fun VirtualFolder.configure(init: FolderContext.() -> Unit) {
    FolderContext(this).apply(init)
}
