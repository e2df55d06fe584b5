package ai.grazie.code.indexing.types.utils

import ai.grazie.code.indexing.model.EmbeddingPromptStyle
import ai.grazie.code.indexing.model.documentTemplate
import ai.grazie.code.indexing.model.promptStyle
import ai.grazie.code.indexing.model.ExperimentalIndices
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

import java.util.Locale

/**
 * Only these three placeholder names are replaced. Any other text in braces stays in the template
 * as written.
 */
private val DOCUMENT_PLACEHOLDER = Regex("\\{(text|path|fileName)\\}")
private const val TITLED_DOCUMENT_TEMPLATE = "title: {path} | text: {text}"
private const val METADATA_HEADER_FORMAT = "metadata-header-v1"

/**
 * Builds the representation that is actually passed to an embedding model for this entity.
 *
 * Paths:
 * - **Micro model** (`small`): chunks are passed as is, other entities as token-split identifiers.
 * - **Template** (an explicit [IndexDescriptor.documentTemplate], or the `TASK_TITLE` prompt style):
 *   flat substitution of `{text}`, `{path}` and `{fileName}` placeholders.
 * - **Metadata header** (default): one line per meta entry, a `---` separator, then the content.
 *   Without meta the content is returned as is.
 */
fun IndexableEntity.indexableRepresentation(indexDescriptor: IndexDescriptor): String {
    val documentTemplate = indexDescriptor.resolvedDocumentTemplate()
    return when {
        // This check runs first, so the "small" model ignores both an explicit document template
        // and the TASK_TITLE style.
        indexDescriptor.embedModelId == "small" -> indexableRepresentationForMicroModel()
        documentTemplate != null -> formatDocument(documentTemplate)
        meta.isEmpty() -> indexableContent
        else -> meta
            .map { (key, value) -> formatMetaEntry(key, value) }
            .joinToString("\n") + "\n---\n" + indexableContent
    }
}

/**
 * Either the template string itself or a fixed name for the metadata-header layout, so descriptors
 * that build text the same way report the same format.
 */
val IndexDescriptor.documentFormat: String
    get() = resolvedDocumentTemplate() ?: METADATA_HEADER_FORMAT

/**
 * An explicit template wins over the prompt style. TASK_TITLE only supplies the titled template
 * when none is set.
 */
private fun IndexDescriptor.resolvedDocumentTemplate(): String? =
    documentTemplate ?: TITLED_DOCUMENT_TEMPLATE.takeIf { promptStyle == EmbeddingPromptStyle.TASK_TITLE }

private fun IndexableEntity.formatDocument(template: String): String {
    val path = meta[MetaKey.Filepath]
    // "fileName" is the last segment of the normalized path. Without a Filepath meta entry, both
    // "path" and "fileName" become "none".
    return DOCUMENT_PLACEHOLDER.replace(template) { match ->
        when (match.groupValues[1]) {
            "text" -> indexableContent
            "path" -> path?.let { FileUtils.toAbbreviatedPath(it) } ?: "none"
            else -> path?.let { FileUtils.toNormalizedPath(it) }?.substringAfterLast('/') ?: "none"
        }
    }
}

/**
 * Truncation applies to the whole representation, so a long metadata header can push the content
 * past the limit. An empty or whitespace-only result gives null.
 */
fun IndexableEntity.embeddableText(indexDescriptor: IndexDescriptor, maxInputChars: Int): String? =
    indexableRepresentation(indexDescriptor).take(maxInputChars).takeIf(String::isNotBlank)

private fun formatMetaEntry(key: MetaKey, value: String): String = when (key) {
    MetaKey.Filepath -> "${key.displayName}: ${FileUtils.toAbbreviatedPath(value)}"
    MetaKey.FileSummary -> "${key.displayName}:\n$value"
    // These keys map to empty strings, but they are still joined with "\n", so each one leaves a
    // blank line in the header.
    MetaKey.CodeBlockContext -> ""
    MetaKey.SymbolText -> ""
}

// Chunks keep their content; other entities are represented by their identifiers split into tokens.
private fun IndexableEntity.indexableRepresentationForMicroModel(): String {
    return if (targetIndexItemType == IndexItemType.CHUNKS) {
        indexableContent
    } else {
        splitIdentifierIntoTokens(indexableContent)
    }
}

/**
 * Example: "HTTPServer_v2" gives "http server v 2". The underscore is dropped, and a letter
 * followed by a digit also gets a space.
 */
fun splitIdentifierIntoTokens(identifier: String, lowercase: Boolean = true): String {
    val string = buildString(identifier.length + 10) {
        var isPrevUppercase = false
        var isPrevLetter = false
        for (i in identifier.indices) {
            val insertSpace = buildList {
                // check for the end of an uppercase run (e.g. [HTTPServer] => "HTTP Server")
                if (i < identifier.length - 1 && isPrevUppercase && identifier[i].isUpperCase() && identifier[i + 1].isLetter() && !identifier[i + 1].isUpperCase())
                    add(true)
                // check for camel case (e.g. [camelCase] => "camel Case")
                if (i > 0 && !isPrevUppercase && identifier[i].isUpperCase())
                    add(true)
                // check for a letter followed by a non-letter (e.g. [snake_case] => "snake case", [operator+] => "operator")
                if (isPrevLetter && !identifier[i].isLetter())
                    add(true)
            }.any { it }
            // avoid double spaces
            if (lastOrNull() != ' ' && insertSpace) {
                append(" ")
            }
            isPrevUppercase = identifier[i].isUpperCase()
            isPrevLetter = identifier[i].isLetter()

            // keep letters and digits; spaces only when not leading and not doubled
            if (!identifier[i].isLetterOrDigit() && (identifier[i] != ' ' || lastOrNull() == null || lastOrNull() == ' '))
                continue
            append(identifier[i])
        }
        // A trailing separator, as in "foo_", leaves one space at the end, which is removed here.
        if (this.lastOrNull() == ' ')
            deleteCharAt(length - 1)
    }
    // Locale.ROOT keeps the result independent of the default locale. The Turkish dotted and
    // dotless i, for example, would change it.
    return if (lowercase) string.lowercase(Locale.ROOT) else string
}

fun indexAliasByDescriptor(indexDescriptor: IndexDescriptor): IndexAlias {
    return when (indexDescriptor.scope) {
        IndexScope.CODE_BLOCKS -> ProductionIndices.CodeBlocks
        IndexScope.CODE_BLOCKS_HYBRID -> ExperimentalIndices.CodeBlocksHybrid
        IndexScope.SYMBOL_NAMES -> ProductionIndices.Symbols
        IndexScope.FILENAMES -> ProductionIndices.Files
        // Calling this with REPO_SUMMARY throws IllegalStateException.
        IndexScope.REPO_SUMMARY -> error("REPO_SUMMARY has no IndexAlias; it is a server-internal index")
        IndexScope.COMMIT_MESSAGES_WITH_DIFF_FILES, IndexScope.COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS -> error("${indexDescriptor.scope} has no IndexAlias")
    }
}
