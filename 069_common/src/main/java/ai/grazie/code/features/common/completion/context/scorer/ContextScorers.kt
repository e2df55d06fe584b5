package ai.grazie.code.features.common.completion.context.scorer

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.extractor.FullLineRagChunkKey
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.strategies.IntersectionOverUnionStrategy.Companion.uniqueLines
import ai.grazie.code.features.common.completion.strategies.TFIDFStrategy
import ai.grazie.code.features.common.completion.strategies.calculateIoU
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.charsByPath
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.nlp.tokenizer.word.StandardWordTokenizer

/** The IoU of a context's lines with the lines of the file being completed. */
object FileLinesIOUKey : MetricKey<Double>()

/** Scores each context by the IoU of its trimmed non-empty lines with those of the file being completed. */
class FileLinesIOUContextScorer<Path>(private val documentProvider: DocumentProvider<Path, *>) : ContextScorer<Path> {
    override suspend fun score(contexts: List<CollectedContext<Path>>, origin: ContextPath<Path>, offset: Int) {
        val lines = documentProvider.charsByPath(origin.path)?.toString()?.uniqueLines() ?: return
        contexts.forEach { it[FileLinesIOUKey] = calculateIoU(lines, it.content.uniqueLines()) }
    }
}

/** The cosine similarity of a context's TF-IDF vector with that of the file being completed. */
object TFIDFKey : MetricKey<Double>()

/**
 * Scores the contexts by TF-IDF: the words of all contexts make the index, and each context gets the cosine
 * similarity of its vector with the vector of the file being completed. The vectors are kept under [TfidfKey].
 */
class FileTFIDFContextScorer<Path>(private val documentProvider: DocumentProvider<Path, *>) : ContextScorer<Path> {
    override suspend fun score(contexts: List<CollectedContext<Path>>, origin: ContextPath<Path>, offset: Int) {
        val text = documentProvider.charsByPath(origin.path)?.toString() ?: return
        val index = TFIDFStrategy.DocumentIndex()
        val words = contexts.map { words(it.content) }
        words.forEach { index.index(it) }
        val vector = index.tfIdf(words(text))
        contexts.zip(words).forEach { (context, contextWords) ->
            val contextVector = index.tfIdf(contextWords).also { context[TfidfKey] = it }
            context[TFIDFKey] = TFIDFStrategy.DocumentIndex.cosineSimilarity(vector, contextVector).takeUnless { it.isNaN() } ?: 0.0
        }
    }

    private fun words(text: String) = StandardWordTokenizer.tokenize(text).map { it.token }
}

/** The IoU of the token ids of a chunk with those of the lines before the place being completed. */
object FullLineRagKey : MetricKey<Double>()

/**
 * Scores each chunk by the IoU of its token ids with those of the last [chunkSize] lines before the place being
 * completed.
 */
class FullLineRagContextScorer<Path>(
    private val documentProvider: DocumentProvider<Path, *>,
    private val textEncoder: TextEncoder,
    private val chunkSize: Int,
) : ContextScorer<Path> {
    override suspend fun score(contexts: List<CollectedContext<Path>>, origin: ContextPath<Path>, offset: Int) {
        val before = documentProvider.charsByPath(origin.path)?.take(offset)?.lines()?.takeLast(chunkSize)?.joinToString("\n") ?: return
        val queryTokens = textEncoder.encodeAsIds(before, false).toSet()
        contexts.forEach { context ->
            val chunk = context[FullLineRagChunkKey] ?: context.content
            context[FullLineRagKey] = calculateIoU(queryTokens, textEncoder.encodeAsIds(chunk, false).toSet()).takeUnless { it.isNaN() } ?: 0.0
        }
    }
}
