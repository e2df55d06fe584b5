/*
 * Serves file text for paths from the local git files provider, and resolves documents through the
 * wrapped local document provider. Content and document lookup therefore come from two different
 * sources.
 */
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path

public class GitLocalFilesDocumentProvider(
    public val localDocumentProvider: EmbDocumentProvider<Path, Path>,
    public val gitLocalFilesProvider: GitLocalFilesProvider<Path>
) : EmbDocumentProvider<Path, Path> {
    public val logger: MPPLogger = LoggerFactory.create(this::class)

    /**
     * Missing content becomes an empty string here, while charsByPath passes the null on to the
     * caller.
     */
    override suspend fun text(document: Path): CharSequence =
        gitLocalFilesProvider.getCharsByPath(document) ?: ""

    override suspend fun charsByPath(path: Path): CharSequence? = gitLocalFilesProvider.getCharsByPath(path)

    override suspend fun document(path: Path): Path? =
        localDocumentProvider.document(path)
}
