package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.files.model.search.content.ContentSearchProvider

/** Lazily builds the log message for a match whose file metadata could not be read. */
private class MetadataErrorMessage(
    private val match: ContentSearchProvider.ContentMatch,
) : () -> String {
    /**
     * The path string is built only when this is invoked, not at construction.
     */
    override fun invoke() = "Failed to get metadata for path: ${match.file}"
}
