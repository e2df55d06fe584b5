package ai.grazie.code.indexing.ce.impl

/**
 * Fixed forward slash, so it never follows the host platform's separator.
 */
private const val UNIX_SEPARATOR: String = "/"
