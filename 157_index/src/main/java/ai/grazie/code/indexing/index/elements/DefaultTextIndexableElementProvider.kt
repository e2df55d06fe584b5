/*
 * Turns files into text chunks for indexing. isApplicable accepts a file whose language is
 * recognised, or else one that passes the size, extension and text-head checks. extractCodeChunks
 * reads and normalises the content through the document provider. It then splits the text at
 * newlines into pieces of at most MAX_CHUNK_SIZE_CHARS. Each piece becomes an IndexableChunk keyed
 * by its path relative to basePath and its offset range.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.chunk.util.splitTextByNewlines
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.MetaKey
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.utils.FileUtils

import java.nio.file.Path

import kotlin.io.path.extension
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo

open class DefaultTextIndexableElementProvider(
    private val languageProvider: EmbLanguageProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, *>,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
) : IndexableElementProvider<Path> {
    companion object {
        /**
         * Passed to splitTextByNewlines as maxChunkSize, so it caps the length of every chunk
         * content.
         */
        private const val MAX_CHUNK_SIZE_CHARS = 1200
    }

    /**
     * Checked only in unknownLanguageAllowed, so an svg file whose language is recognised still
     * passes isApplicable.
     */
    override val ignoredExts = setOf("svg")

    override suspend fun isApplicable(file: Path): Boolean =
        languageProvider.language(file) != EmbLanguage.Unknown ||
                unknownLanguageAllowed(file)

    // Only non-empty regular files up to 1 000 000 bytes whose head looks like text
    protected suspend fun unknownLanguageAllowed(file: Path): Boolean =
        file.isRegularFile()
                && !ignoredExts.contains(file.extension)
                && file.fileSize() in 1..1_000_000
                && fileSystemProvider.isFileHeadTextBased(file)

    override suspend fun extractCodeChunks(
        fileSplitterId: FileSplitterId,
        file: Path,
        basePath: Path
    ): List<IndexableChunk> {
        // A file the document provider cannot read yields no chunks rather than an error.
        val text = documentProvider.charsByPath(file)
            ?.let { FileUtils.normalizeFileContent(it) }
            ?.toString() ?: return emptyList()
        // The same relative path string feeds the position, the chunk id and the Filepath meta
        // entry.
        val filepathString = file.relativeTo(basePath).toString()

        return splitTextByNewlines(text, maxChunkSize = MAX_CHUNK_SIZE_CHARS).map {
            val pos = SourcePosition(
                filepathString,
                it.offsetRange.first,
                it.offsetRange.last + 1u,
            )

            return@map IndexableChunk(
                codeChunkId = pos.toString(),
                codeChunk = it.content,
                sourcePosition = pos,
                meta = mapOf(
                    MetaKey.Filepath to filepathString,
                )
            )
        }
    }
}
