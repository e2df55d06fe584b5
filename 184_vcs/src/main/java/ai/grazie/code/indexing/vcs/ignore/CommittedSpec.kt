package ai.grazie.code.indexing.vcs.ignore

import ai.grazie.code.indexing.ce.model.EmbGitTreeEntry
import kotlin.text.Regex

/**
 * The committed state of an ignore file: missing, unreadable, or its text.
 */
sealed interface CommittedSpec {
    data object Absent : CommittedSpec
    data object Unreadable : CommittedSpec
    data class Content(val text: String) : CommittedSpec

    /** What a path holds in the committed tree. */
    enum class PathKind {
        ABSENT, FILE, SYMLINK,
    }

    companion object {
        private const val SYMLINK_MODE = "120000"

        // Symlink hops followed before the path is treated as unreadable.
        private const val MAX_SYMLINK_HOPS = 8

        // A drive-relative target (`C:foo`) escapes the tree just like `C:\foo`.
        private val WINDOWS_ABSOLUTE = Regex("^[A-Za-z]:")

        /**
         * Reads the committed content at [relativePath], following committed symbolic links.
         *
         * [kindOf] tells what a path holds, [readBlob] returns its blob text or null.
         */
        suspend fun read(
            relativePath: String,
            kindOf: suspend (String) -> PathKind,
            readBlob: suspend (String) -> String?,
        ): CommittedSpec {
            var current = relativePath
            // One lookup plus up to MAX_SYMLINK_HOPS links; a longer chain or a cycle ends the
            // loop and yields Unreadable.
            repeat(MAX_SYMLINK_HOPS + 1) {
                when (kindOf(current)) {
                    PathKind.ABSENT -> return Absent
                    PathKind.FILE -> return readBlob(current)?.let(CommittedSpec::Content) ?: Unreadable
                    PathKind.SYMLINK -> {
                        // The link's blob holds its target, resolved textually against the link's path.
                        val target = readBlob(current) ?: return Unreadable
                        current = resolveLinkTarget(current, target) ?: return Unreadable
                    }
                }
            }
            return Unreadable
        }

        /** Classifies a committed tree entry. */
        fun kindOf(entry: EmbGitTreeEntry?): PathKind = when {
            // Trees and other non-blob entries count as absent.
            entry == null || entry.type != "blob" -> PathKind.ABSENT
            // Git mode 120000 marks a symlink; a blob with any other mode is a plain file.
            entry.mode == SYMLINK_MODE -> PathKind.SYMLINK
            else -> PathKind.FILE
        }

        /**
         * Resolves a symlink [target] relative to the symlink [linkPath]. Null means the target
         * is absolute, escapes the repository, or resolves to the repository root.
         */
        internal fun resolveLinkTarget(linkPath: String, target: String): String? {
            if (target.startsWith('/') || target.contains(WINDOWS_ABSOLUTE)) return null
            // Dropping the link's own name resolves from its directory: link "a/b/x" with target
            // "../c" gives "a/c".
            val segments = linkPath.split('/').dropLast(1).toMutableList()
            // A ".." above the root returns null; "" and "." segments are skipped, so "a//./b"
            // resolves like "a/b".
            for (segment in target.split('/')) {
                when (segment) {
                    "", "." -> {}
                    ".." -> if (segments.isEmpty()) return null else segments.removeAt(segments.lastIndex)
                    else -> segments.add(segment)
                }
            }
            return segments.joinToString("/").ifEmpty { null }
        }
    }
}
