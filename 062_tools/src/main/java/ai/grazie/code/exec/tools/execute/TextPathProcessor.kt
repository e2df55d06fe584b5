package ai.grazie.code.exec.tools.execute

import ai.grazie.code.files.vfs.mapped.PathMapping

/**
 * Rewrites the paths in a command's text between the host's file system and the sandbox that a [PathMapping] maps
 * it to, by swapping the two roots where they begin a path.
 */
object TextPathProcessor {
    /** [text] with paths under the sandbox root turned into host paths ([toHost]), or host paths into sandbox paths. */
    fun <HostPath : Any, SandboxPath : Any> process(text: String, mapping: PathMapping<HostPath, SandboxPath>, toHost: Boolean): String {
        val host = mapping.toAbsoluteOriginalPath(mapping.originalRoot).trimEnd('/', '\\')
        val sandbox = mapping.toAbsoluteMappedPath(mapping.mappedRoot).trimEnd('/')
        val (from, to) = if (toHost) sandbox to host else host to sandbox
        // A root of "/" cannot be told apart from any other absolute path.
        if (from.isEmpty()) return text
        // The root must end where a path component ends, so "/work/a" is not found in "/work/ab".
        return Regex(Regex.escape(from) + "(?![\\w.-])").replace(text) { match ->
            val next = text.getOrNull(match.range.last + 1)
            if (next == '/' || next == '\\') to else to.ifEmpty { "/" }
        }
    }
}
