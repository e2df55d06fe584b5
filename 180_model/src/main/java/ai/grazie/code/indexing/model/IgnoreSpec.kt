package ai.grazie.code.indexing.model

/** A `.jbcontextignore` with no patterns (only blank and comment lines) excludes its whole directory. */
fun isBlankIgnoreSpec(content: String): Boolean =
    content.lineSequence().map { it.trim() }.all { it.isEmpty() || it.startsWith("#") }
