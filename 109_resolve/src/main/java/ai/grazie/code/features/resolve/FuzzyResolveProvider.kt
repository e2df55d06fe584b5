/*
 * Reorders the candidate positions that a DummyResolveProvider returns for a caret offset, using a
 * fuzzy resolve model. It reads the document text, finds the workspace root and the relative path,
 * and builds usage info, then scores up to maxEntries candidates with the model. Candidates are
 * sorted by raw score, highest first, and each gets the sigmoid of its score stored under
 * SCORE_KEY before being emitted as a flow. If the text, root, relative path or usage info is
 * missing, the result is an empty flow.
 */
package ai.grazie.code.features.resolve

import ai.grazie.DataHolder
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.ResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveFeatureProvider
import ai.grazie.code.ml.fuzzy.resolve.FuzzyResolveModel
import ai.grazie.code.ml.fuzzy.resolve.utils.UsageInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlin.math.exp

/**
 * [ResolveProvider] that takes the results of [DummyResolveProvider] and orders them
 * by the score of a fuzzy resolve model.
 */
public class FuzzyResolveProvider<Path, Document>(
    private val languageProvider: LanguageProvider<Path & Any>,
    private val documentProvider: DocumentProvider<Path & Any, Document>,
    private val fileSysProviderSelect: FileSystemProvider.Select<Path & Any>,
    private val workspaceProvider: WorkspaceProvider<Path & Any>,
    private val dummyResolveProvider: DummyResolveProvider<Path, Document>,
    private val maxEntries: Int = 100,
) : ResolveProvider {
    companion object {
        // Key under which each resolved position stores its model score
        val SCORE_KEY: DataHolder.Key<Double> = DataHolder.Key()
    }

    private val fuzzyResolveFeatureProvider = FuzzyResolveFeatureProvider(100_000)

    override suspend fun isApplicable(path: Path & Any): Boolean = true

    /**
     * Maps a raw score into (0, 1), so 0.0 becomes 0.5. Because the function is monotonic, the
     * stored values keep the descending sort order.
     */
    private fun sigmoid(x: Double): Double = 1 / (1 + exp(-x))

    override suspend fun resolve(path: Path & Any, caretOffset: Long): Flow<SourcePosition<Path & Any>> {
        val text = Documents.textByPath(documentProvider, path) ?: return kotlinx.coroutines.flow.emptyFlow()
        val language = languageProvider.language(path)
        val workspaceRoot = workspaceProvider.findWorkspaceRoot(path) ?: return kotlinx.coroutines.flow.emptyFlow()
        val relPath = fileSysProviderSelect.relativize(workspaceRoot, path) ?: return kotlinx.coroutines.flow.emptyFlow()
        val usageInfo = UsageInfo.build(relPath, caretOffset.toInt(), text, language) ?: return kotlinx.coroutines.flow.emptyFlow()

        // The model service and model are obtained on every resolve call.
        val modelService = FuzzyResolveModel.getModelService()
        val model = FuzzyResolveModel(modelService.loadModel())

        val inputBuilder = FuzzyResolveFeatureProvider.Input.Builder(
            documentProvider,
            languageProvider,
            fileSysProviderSelect
        )

        // Only the first maxEntries candidates from the dummy flow are taken. The rest are dropped
        // before scoring, and the list is collected fully so it can be sorted.
        val dummyResolveResults =
            dummyResolveProvider.resolve(path, caretOffset)
            .take(maxEntries)
            .toList()

        val results = dummyResolveResults.map {
            val input = inputBuilder.build(it, workspaceRoot, usageInfo)
            // A candidate whose input cannot be built still appears with score 0.0, ranking after
            // positive scores and before negative ones.
            if (input == null) {
                return@map (it to 0.0)
            }
            val knownFeatures = model.model.knownFeatures
            val features = fuzzyResolveFeatureProvider.computeFeatures(input, knownFeatures)
            it to model.model.predict(features)
        }

        return results
            .sortedByDescending { it.second }
            .map {
                // The score is stored on the candidate object itself, and that same object is
                // emitted.
                it.first.put(SCORE_KEY, sigmoid(it.second))
                it.first
            }
            .asFlow()
    }
}
