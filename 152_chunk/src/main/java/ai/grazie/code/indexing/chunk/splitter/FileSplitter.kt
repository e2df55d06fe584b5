package ai.grazie.code.indexing.chunk.splitter

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.ExtractParameters
import ai.grazie.code.indexing.model.index.MetaKey

enum class FileSplitterId { CODE_STRUCTURE }

/** Splits a file's text into chunks. */
interface FileSplitter<Path> {
    /** A chunk: its inclusive range in the file, its text and metadata. */
    class Chunk(
        val offsetRange: UIntRange,
        val content: String,
        val meta: Map<MetaKey, String> = emptyMap(),
    )

    val id: FileSplitterId

    suspend fun split(text: String, removeNewLines: Boolean, file: Path): List<Chunk>
}

/**
 * One chunk per declaration; a chunk's text starts with the headers of the declarations around it,
 * which are also kept as [MetaKey.CodeBlockContext].
 */
class CodeStructureSplitter<Path>(
    private val declarationExtractor: CodeDeclarationExtractorParserWrapper<Path>,
    private val params: ExtractParameters,
) : FileSplitter<Path> {
    override val id: FileSplitterId = FileSplitterId.CODE_STRUCTURE

    override suspend fun split(text: String, removeNewLines: Boolean, file: Path): List<FileSplitter.Chunk> =
        declarationExtractor.extract(text, params, file).map { declaration ->
            val body = if (removeNewLines) declaration.declarationString.replace('\n', ' ') else declaration.declarationString
            val context = declaration.context.joinToString("\n")
            FileSplitter.Chunk(
                offsetRange = declaration.offsetRange,
                content = if (context.isEmpty()) body else "$context\n$body",
                meta = if (context.isEmpty()) emptyMap() else mapOf(MetaKey.CodeBlockContext to context),
            )
        }
}
