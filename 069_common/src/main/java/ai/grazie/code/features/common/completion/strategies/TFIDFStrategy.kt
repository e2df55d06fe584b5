/*
 * Picks up to five files near the current file whose words are most alike by TF-IDF cosine
 * similarity, and emits each one's full text as completion context. Project files are walked from
 * the current file's parent directory, and up to twenty of them are tokenized and added to a
 * DocumentIndex. The current file is scored against that index but never added to it. Candidate
 * scoring passes through takeUntilTimeout with contextCollectionTimeout before ranking.
 */
package ai.grazie.code.features.common.completion.strategies

import ai.grazie.code.features.common.completion.CollectedContext
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.nlp.tokenizer.word.StandardWordTokenizer

import kotlin.math.log
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

class TFIDFStrategy<P, D>(
  private val languages: List<Language>,
  private val fileSystemProviderSelect: FileSystemProvider.Select<P>,
  private val documentProvider: DocumentProvider<P, D>,
  languageProvider: LanguageProvider<P>,
  workspaceProvider: WorkspaceProvider<P>,
  private val contextCollectionTimeout: Duration = 500.toDuration(DurationUnit.MILLISECONDS),
) : ContextCollectionStrategy<P> {

  companion object {
    const val NAME = "TFIDF"
    const val DESCRIPTION = "top-5 files by TF-IDF metric among 20 nearest files"

    private const val MAX_INDEX_SIZE = 20
    private const val LIMIT = 5
  }

  private val fileContextCollectorHelper = FileContextCollectorHelper(fileSystemProviderSelect, workspaceProvider, languageProvider)

  override suspend fun collectContexts(path: P, offset: Int): Flow<CollectedContext<P>> {
    // Without a document or a parent directory there is nothing to compare, so an empty flow is
    // returned.
    val document = documentProvider.document(path) ?: return emptyFlow()
    val thisFileTokens = tokenize(documentProvider.text(document).toString())
    val parentDir = fileSystemProviderSelect.parent(path) ?: return emptyFlow()
    return flow {
      // The current file is filtered out, and take(MAX_INDEX_SIZE) comes after mapNotNull, so
      // files with no document do not count toward the twenty.
      val nearestFiles = fileContextCollectorHelper.traverseAllProjectFilesFrom(listOf(parentDir), languages)
        .filter { it != path }
        .mapNotNull { otherFile ->
          val otherDocument = documentProvider.document(otherFile) ?: return@mapNotNull null
          val otherFileContents = documentProvider.text(otherDocument).toString()
          val otherFileTokens = tokenize(otherFileContents)
          Triple(otherFile, otherFileContents, otherFileTokens)
        }
        .take(MAX_INDEX_SIZE)
        .toList()

      val documentIndex = DocumentIndex()
      // Every file must be indexed before any tfIdf call, because vector length equals the index's
      // term count and idf depends on numDocs.
      for (triple in nearestFiles) {
        documentIndex.index(triple.third)
      }

      val tfIdfFilesData = nearestFiles
        .asFlow()
        .map { (file, contents, tokens) -> TfIdfFileData(file, contents, documentIndex.tfIdf(tokens)) }
        .takeUntilTimeout(contextCollectionTimeout)
        .toList()

      // Tokens of this file that no neighbour contains get no position in the vector and so cannot
      // affect similarity.
      val thisFileTfIdf = documentIndex.tfIdf(thisFileTokens)
      val contexts = tfIdfFilesData
        .sortedByDescending { DocumentIndex.cosineSimilarity(thisFileTfIdf, it.tfIdf).takeUnless { s -> s.isNaN() } ?: 0.0 }
        .take(LIMIT)
        .map { CollectedContext(it.file, listOf(it.contents), NAME) }
      emitAll(contexts.asFlow())
    }
  }

  private class TfIdfFileData<P>(
    val file: P,
    val contents: String,
    val tfIdf: DoubleArray,
  )

  internal class DocumentIndex {
    /**
     * Maps each term to the ordinals of the documents containing it, so list size is the term's
     * document frequency.
     */
    private val inverseIndex = mutableMapOf<String, MutableList<Int>>()
    private var numDocs: Int = 0

    fun index(doc: List<String>) {
      for (it in doc.distinct()) {
        // One entry is added per distinct term, so a term used three times in one document adds one
        // to its document count.
        inverseIndex.getOrPut(it) { mutableListOf() }.add(numDocs)
      }
      ++numDocs
    }

    fun tfIdf(doc: List<String>): DoubleArray {
      // Positions follow the map's key order, so vectors match term by term only while no index
      // call comes in between. With 20 documents, a term in 3 gets idf log2(20/4)+1 ≈ 3.32, while
      // one in all 20 gets about 0.93.
      return inverseIndex.keys.map { term -> tf(term, doc) * idf(term) }.toDoubleArray()
    }

    // Smoothed inverse document frequency, base 2
    private fun idf(term: String) = log(numDocs.toDouble() / (1.0 + (inverseIndex[term]?.size ?: 0)), 2.0) + 1

    companion object {
      /**
       * zip stops at the shorter array, so unequal lengths are truncated instead of failing.
       */
      fun cosineSimilarity(a: DoubleArray, b: DoubleArray) = prod(a, b).sum() / (norm(a) * norm(b))

      private fun prod(a: DoubleArray, b: DoubleArray) = a.zip(b) { x, y -> x * y }.toDoubleArray()
      private fun norm(a: DoubleArray) = a.sumOf { it.pow(2) }.pow(0.5)
      private fun tf(term: String, doc: List<String>): Double {
        val groups = doc.groupBy { it }
        if (!groups.containsKey(term)) {
          return 0.0
        }
        // Term share of all tokens: for [a, b, a], tf(a) is 2/3. The grouping is rebuilt on every
        // call, once per indexed term.
        return groups[term]!!.size / groups.values.sumOf { it.size }.toDouble()
      }
    }
  }

  private fun tokenize(text: String) = StandardWordTokenizer.tokenize(text).map { it.token }
}
