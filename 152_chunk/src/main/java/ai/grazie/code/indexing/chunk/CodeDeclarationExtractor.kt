package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbParser
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

/** Splits a parsed file into declarations. */
interface CodeDeclarationExtractor<Path> {
    /** A declaration's range in the file, its text and the headers of the declarations around it. */
    data class Declaration(
        val offsetRange: UIntRange,
        val declarationString: String,
        val context: List<String> = emptyList(),
    ) {
        val location: UIntRange get() = offsetRange
        val content: String get() = declarationString
    }

    val chunkSizeLimit: Int

    suspend fun supports(path: Path): Boolean

    suspend fun extract(tree: EmbSyntaxNode, params: ExtractParameters, path: Path): Flow<Declaration>

    fun postProcessDeclarationString(declarationStr: String): String
}

typealias Declaration = CodeDeclarationExtractor.Declaration

/**
 * @param maxChunkSize the largest chunk in characters
 * @param maxBlockSize the block size that packing aims at; -1 takes the extractor's chunk limit
 * @param sizeSoftMargin how far packing may exceed the block size
 * @param addContext whether declarations carry the headers around them
 */
data class ExtractParameters(
    val maxChunkSize: Int,
    val maxBlockSize: Int = -1,
    val sizeSoftMargin: Double = 1.5,
    val addContext: Boolean = true,
) {
    val addCodeBlockContext: Boolean get() = addContext
}

/** An extractor with the parser for each file. */
class CodeDeclarationExtractorParserWrapper<Path>(
    val declarationExtractor: CodeDeclarationExtractor<Path>,
    val parserFactory: (Path) -> EmbParser,
) {
    suspend fun supports(path: Path): Boolean = declarationExtractor.supports(path)

    suspend fun extract(text: CharSequence, params: ExtractParameters, path: Path): List<Declaration> =
        declarationExtractor.extract(parserFactory(path).parse(text), params, path).toList()
}

/** Whether the element type is one of [types]. */
infix fun EmbSyntaxElementType<*>?.isIn(types: Set<*>): Boolean = this in types

@JvmName("typeIsIn")
fun isIn(type: EmbSyntaxElementType<*>, types: Set<*>): Boolean = type in types

fun getTextAsStr(node: EmbSyntaxNode): String = node.getTextAsStr()
