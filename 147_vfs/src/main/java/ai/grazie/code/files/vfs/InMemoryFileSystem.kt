/*
 * Keeps a whole tree of files and folders in memory, with each folder holding its children in an
 * insertion-ordered list. Path-based operations on the file system walk down from the root through
 * the parent path, then hand the last name to the parent folder's own methods. Copies are deep:
 * files get fresh byte arrays and folders are rebuilt recursively, so a copy shares no mutable
 * state with its source. A move is a copy followed by deleting the source.
 */
package ai.grazie.code.files.vfs

/**
 * In-memory implementation of [VirtualFileSystem].
 */
internal class InMemoryFileSystem : VirtualFileSystem {

    private class InMemoryFile(
        override val path: VirtualPath,
        override var bytes: ByteArray = ByteArray(0),
    ) : VirtualFile {
        /**
         * Text is stored only as bytes; reading decodes them as UTF-8 each time, and writing
         * replaces the whole array.
         */
        override var content: String
            get() = bytes.decodeToString()
            set(value) {
                bytes = value.encodeToByteArray()
            }
    }

    private class InMemoryFolder(
        override val path: VirtualPath,
        private val mutableEntries: MutableList<VirtualEntry> = mutableListOf(),
    ) : VirtualFolder {

        /**
         * Returns a snapshot, so the lookups and listings below iterate over a copy, and callers
         * cannot alter the children through it.
         */
        override val entries: List<VirtualEntry>
            get() = mutableEntries.toList()

        override fun createFile(name: String, content: String): VirtualFile {
            // Names are not checked against existing children, so duplicates can coexist; lookups
            // and delete then act on the first match in insertion order.
            require(!name.contains("/") && name.isNotEmpty()) { "Invalid file name: $name" }
            val file = InMemoryFile(path.resolve(name), content.encodeToByteArray())
            mutableEntries.add(file)
            return file
        }

        override fun createFolder(name: String): VirtualFolder {
            require(!name.contains("/") && name.isNotEmpty()) { "Invalid folder name: $name" }
            val folder = InMemoryFolder(path.resolve(name))
            mutableEntries.add(folder)
            return folder
        }

        /** Adds [entry], copied under this folder's path, as a child named [name]. */
        fun adopt(entry: VirtualEntry, name: String) {
            // The entry's own path is ignored and the copy takes this folder's path plus the name,
            // e.g. adopting "a/x" into folder "b" as "y" yields "b/y".
            mutableEntries.add(entry.copyTo(path.resolve(name)))
        }

        override fun getFile(name: String): VirtualFile? =
            entries.filterIsInstance<VirtualFile>().find { it.path.name == name }

        override fun getFolder(name: String): VirtualFolder? =
            entries.filterIsInstance<VirtualFolder>().find { it.path.name == name }

        override fun listFiles(): List<VirtualFile> =
            entries.filterIsInstance<VirtualFile>()

        override fun listFolders(): List<VirtualFolder> =
            entries.filterIsInstance<VirtualFolder>()

        override fun delete(name: String): Boolean {
            val index = mutableEntries.indexOfFirst { it.path.name == name }
            return if (index >= 0) {
                mutableEntries.removeAt(index)
                true
            } else {
                false
            }
        }
    }

    override val root: VirtualFolder = InMemoryFolder(VirtualPath.ROOT)

    override fun move(source: VirtualPath, target: VirtualPath) {
        // Without this return, copy would succeed and the following delete would remove the
        // freshly copied entry, losing it.
        if (source == target && (getFile(source) ?: getFolder(source)) != null) return
        copy(source, target)
        delete(source)
    }

    override fun copy(source: VirtualPath, target: VirtualPath) {
        require(!target.isRoot && !(source isParentOf target)) { "Cannot copy $source to $target" }
        // The entry is captured before the target is deleted, so a source lying under the target
        // is still copied after the target is removed.
        val entry = getFile(source) ?: getFolder(source) ?: throw NoSuchElementException("No entry at $source")
        delete(target)
        (createFolders(target.parent!!) as InMemoryFolder).adopt(entry, target.name)
    }

    override fun getFile(path: VirtualPath): VirtualFile? {
        if (path.isRoot) return null
        val parent = getFolder(path.parent!!) ?: return null
        return parent.getFile(path.name)
    }

    override fun getFolder(path: VirtualPath): VirtualFolder? {
        if (path.isRoot) return root
        val parent = getFolder(path.parent!!) ?: return null
        return parent.getFolder(path.name)
    }

    override fun createFolders(path: VirtualPath): VirtualFolder {
        if (path.isRoot) return root

        var current: VirtualFolder = root
        for (component in path.components) {
            // A file with the same name as a component is not reused; a folder is created beside
            // it.
            current = current.getFolder(component) ?: current.createFolder(component)
        }
        return current
    }

    override fun createFile(path: VirtualPath, content: String): VirtualFile {
        require(!path.isRoot) { "Cannot create file at root path" }
        val parent = createFolders(path.parent!!)
        return parent.createFile(path.name, content)
    }

    override fun delete(path: VirtualPath): Boolean {
        if (path.isRoot) return false
        val parent = getFolder(path.parent!!) ?: return false
        return parent.delete(path.name)
    }

    private companion object {
        fun VirtualEntry.copyTo(path: VirtualPath): VirtualEntry = when (this) {
            is VirtualFile -> InMemoryFile(path, bytes.copyOf())
            is VirtualFolder -> InMemoryFolder(path, entries.mapTo(mutableListOf()) { it.copyTo(path.resolve(it.path.name)) })
        }
    }
}
