package ai.grazie.code.files.vfs

/**
 * DSL context for building a virtual file structure.
 */
@VirtualFileSystemDsl
public class FolderContext(private val folder: VirtualFolder) {

    /**
     * Create a file in the current folder.
     */
    public fun file(name: String, content: String = "") {
        folder.createFile(name, content)
    }

    /**
     * Create a subfolder with nested content.
     */
    public fun folder(name: String, init: FolderContext.() -> Unit = {}) {
        val newFolder = folder.createFolder(name)
        // The new folder is attached to its parent before init runs, so nested calls write into
        // the tree.
        FolderContext(newFolder).apply(init)
    }
}
