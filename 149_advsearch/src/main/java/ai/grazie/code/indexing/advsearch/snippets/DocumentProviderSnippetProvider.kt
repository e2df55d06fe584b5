package ai.grazie.code.indexing.advsearch.snippets

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path

/**
 * Private keeps this file's logger from clashing with GithubSnippetProvider's same-named logger in
 * this package.
 */
private val logger: MPPLogger = LoggerFactory.create(DocumentProviderSnippetProvider::class)

/**
 * Reads snippets from the project under [root] through [documentProvider] (the one the project was indexed with):
 * the text between the found item's offsets. A file that cannot be read gives a null snippet.
 */
class DocumentProviderSnippetProvider(
    private val root: Path,
    private val documentProvider: EmbDocumentProvider<Path, *>,
) : SnippetProvider {
    override suspend fun readSnippetContents(results: List<SearchResultWithType>): List<SearchResultWithContent> =
        results.map { result ->
            val position = result.sourcePosition
            val text = documentProvider.charsByPath(root.resolve(position.relativePath))
            if (text == null) logger.warning { "No document for ${position.relativePath} under $root" }
            SearchResultWithContent(result, text?.safeSubstring(position.startOffset.toInt(), position.endOffset.toInt()))
        }
}
